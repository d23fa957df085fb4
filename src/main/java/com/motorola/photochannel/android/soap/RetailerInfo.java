/*
 * Answers per-retailer questions from a SoapObject list of retailers, each matched by its
 * RetailerID string. Every lookup is a linear scan that stops at the first matching retailer
 * holding the wanted data. A miss gives a fixed fallback: "No Name", "No URL", false or null. The
 * membership checks search that retailer's ConfigSettings children for a ConfigID equal to one of
 * the two constants.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

public class RetailerInfo {

	private SoapObject retailers;
	/**
	 * These values are compared as strings against each setting's ConfigID.
	 */
	private static final String MEMBERSHIP_CONFIG_ID = "300";
	private static final String MEMBERSHIP_FIELD_LABEL = "301";

	RetailerInfo(SoapObject r) {
		retailers = r;
	}

	public String getName(String retailerId) throws Exception {

		for (int i = 0; i < retailers.getPropertyCount(); i++) {
			SoapObject s = (SoapObject) retailers.getProperty(i);
			if (s.getProperty("RetailerID").toString().contentEquals(retailerId)) {
				return s.getProperty("RetailerName").toString();
			}

		}

		return "No Name";
	}

	public String getURL(String retailerId) throws Exception {
		for (int i = 0; i < retailers.getPropertyCount(); i++) {
			SoapObject s = (SoapObject) retailers.getProperty(i);
			if (s.getProperty("RetailerID").toString().contentEquals(retailerId)) {
				return s.getProperty("PniWebservicesEndPointURL").toString();
			}

		}

		return "No URL";
	}
	
	/**
	 * Returns true only when the setting's ConfigValue is exactly "True"; "true" or any other text
	 * gives false. If a matching retailer lacks the setting, the scan continues to later entries.
	 */
	public boolean membershipRequired(String retailerId)
	 {
	  for (int i = 0; i < retailers.getPropertyCount(); i++)
	  {
	   SoapObject s = (SoapObject) retailers.getProperty(i);
	   if (s.getProperty("RetailerID").toString().contentEquals(retailerId))
	   {
	    SoapObject ConfigSettings = (SoapObject)s.getProperty("ConfigSettings");
	    for(int j = 0; j < ConfigSettings.getPropertyCount(); j++)
	    {
	     SoapObject ConfigSetting = (SoapObject)ConfigSettings.getProperty(j);
	     if(ConfigSetting.getProperty("ConfigID").toString().equals(MEMBERSHIP_CONFIG_ID))
	     {
	      return ConfigSetting.getProperty("ConfigValue").toString().equals("True");
	     }
	    }
	   }
	  }
	  return false;
	 }

	
	public String getMembershipLabel(String retailerId)
	 {
	  for (int i = 0; i < retailers.getPropertyCount(); i++)
	  {
	   SoapObject s = (SoapObject) retailers.getProperty(i);
	   if (s.getProperty("RetailerID").toString().contentEquals(retailerId))
	   {
	    SoapObject ConfigSettings = (SoapObject)s.getProperty("ConfigSettings");
	    for(int j = 0; j < ConfigSettings.getPropertyCount(); j++)
	    {
	     SoapObject ConfigSetting = (SoapObject)ConfigSettings.getProperty(j);
	     
	     if(ConfigSetting.getProperty("ConfigID").toString().equals(MEMBERSHIP_FIELD_LABEL))
	     {
	      return ConfigSetting.getProperty("ConfigValue").toString();
	     }
	    }
	   }
	  }
	  return null;
	 }
	
	/**
	 * Retailer IDs "26", "27" and "6" map to their own drawables, and any other ID gets the same
	 * drawable as "6". Unlike the other lookups, this uses no SOAP data.
	 */
	public int getImage(String retailerId){
		if(retailerId.contentEquals("26")){
			return R.drawable.samsclub;
		}
		else if(retailerId.contentEquals("27")){
			return R.drawable.costco;
		}
		else if(retailerId.contentEquals("6")){
			return R.drawable.cvsphoto;
		}
		else{
			return R.drawable.cvsphoto;
		}
	}
}
