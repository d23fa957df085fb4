/*
 * Bundles a chosen store, its retailer's name and drawable resource id, and a pending order into
 * one object. The values are set only in the constructor and returned unchanged by the getters.
 */
package com.motorola.photochannel.android.soap;

import java.io.Serializable;

public class SelectedStoreInfo implements Serializable{
	
	private StoreInfo storeInfo;
	private String retailerName;
	private int retailerImageId;
	private PendingOrderInfo pendingInfo;
	
	public SelectedStoreInfo(StoreInfo storeInfo, String retailerName,
			int retailerImageId, PendingOrderInfo pendingInfo) {
		this.storeInfo = storeInfo;
		this.retailerName = retailerName;
		this.retailerImageId = retailerImageId;
		this.pendingInfo=pendingInfo;
	}

	public StoreInfo getStoreInfo() {
		return storeInfo;
	}

	public String getRetailerName() {
		return retailerName;
	}

	public int getRetailerImageId() {
		return retailerImageId;
	}
	
	public PendingOrderInfo getPendingInfo(){
		return this.pendingInfo;
	}
}
