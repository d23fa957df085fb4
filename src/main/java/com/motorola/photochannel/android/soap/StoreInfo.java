/*
 * Reads the fields of one store element by property name. Each field comes back as text, except
 * latitude and longitude, which are parsed as floats. The opening hours arrive separately through
 * setStoreHours and are drawn into a TableLayout as one two-cell row per day.
 */
package com.motorola.photochannel.android.soap;

import android.content.Context;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

import java.io.Serializable;

/**
 * One store of a store list answer, with its opening hours once GetStoreHours has answered.
 */
public class StoreInfo implements Serializable {
	private SoapObject store;
	private SoapObject storeHours;

	public StoreInfo(SoapObject s)
	{
		store = s;
	}

	public String getRetailerId() throws Exception
	{
		return store.getProperty("RetailerID").toString();
	}

	public String getStoreId() throws Exception
	{
		return store.getProperty("StoreID").toString();
	}

	public String getAddress() throws Exception
	{
		return store.getProperty("Address1").toString();
	}

	public String getCity() throws Exception
	{
		return store.getProperty("city").toString();
	}

	public String getState() throws Exception
	{
		return store.getProperty("state").toString();
	}

	public String getPostalCode() throws Exception
	{
		return store.getProperty("PostalCode").toString();
	}

	public String getPhone() throws Exception
	{
		return store.getProperty("Phone").toString();
	}

	public String getDistance() throws Exception
	{
		return store.getProperty("Distance").toString();
	}

	public float getLatitude() throws Exception
	{
		// Float.parseFloat throws NumberFormatException when the value is not a number.
		return Float.parseFloat(store.getProperty("Latitude").toString());
	}

	public float getLongtitude() throws Exception
	{
		return Float.parseFloat(store.getProperty("Longitude").toString());
	}

	/**
	 * Takes the storeHourList answer: a StoreHour (Day, Hours) per day.
	 */
	public void setStoreHours(SoapObject hours)
	{
		storeHours = hours;
	}

	/**
	 * Adds a row per day; adds nothing while the hours are unknown.
	 */
	public void fillWorkingHours(Context ctx, TableLayout table)
	{
		// Before setStoreHours the table is left unchanged; nothing clears the table either, so
		// each call appends another set of rows.
		if (storeHours == null)
			return;
		for (int i = 0; i < storeHours.getPropertyCount(); i++) {
			// A day that cannot be read is logged and skipped, and the remaining days are still
			// added.
			try {
				SoapObject hour = (SoapObject) storeHours.getProperty(i);
				TableRow r = new TableRow(ctx);
				TextView day = new TextView(ctx);
				TextView hours = new TextView(ctx);
				// A day "Monday" with hours "9-5" becomes a row with the cells "Monday: " and
				// "9-5".
				day.setText(hour.getProperty("Day").toString() + ": ");
				hours.setText(hour.getProperty("Hours").toString());
				r.addView(day);
				r.addView(hours);
				table.addView(r);
			} catch (Exception e) {
				Log.e("StoreInfo", "", e);
			}
		}
	}
}
