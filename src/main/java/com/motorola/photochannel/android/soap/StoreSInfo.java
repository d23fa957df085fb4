/*
 * Gives index-based access to a store list; every accessor builds a new StoreInfo over the indexed
 * child and reads one field from it.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

/**
 * Wraps a store list answer in which each child is a StoreInfo element.
 */
public class StoreSInfo {
	private SoapObject stores;

	public StoreSInfo(SoapObject storeList)
	{
		stores = storeList;
	}

	/**
	 * Valid indexes run from 0 to this count minus 1.
	 */
	public int getStoresCount()
	{
		return stores.getPropertyCount();
	}

	public StoreInfo getStore(int storeIndex) throws Exception
	{
		// A fresh wrapper on each call, so hours set on one returned StoreInfo are not seen by a
		// later getStore for the same index.
		return new StoreInfo((SoapObject) stores.getProperty(storeIndex));
	}

	public String getRetailerId(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getRetailerId();
	}

	public String getStoreId(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getStoreId();
	}

	public String getAddress(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getAddress();
	}

	public String getCity(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getCity();
	}

	public String getState(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getState();
	}

	public String getPostalCode(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getPostalCode();
	}

	public String getPhone(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getPhone();
	}

	public String getDistance(int storeIndex) throws Exception
	{
		return getStore(storeIndex).getDistance();
	}
}
