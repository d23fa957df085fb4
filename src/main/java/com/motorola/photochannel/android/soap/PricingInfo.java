/*
 * Looks up a retailer's price in a pricing SoapObject whose children each carry RetailerID and
 * Pricing.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

public class PricingInfo {
	public static final String PRICING_TAG = "Pricing";
	public static final String RETAILER_ID_TAG = "RetailerID";

	private SoapObject pricingInfo;

	public PricingInfo(SoapObject p) {
		pricingInfo = p;
	}

	/**
	 * Scans the children in order and parses the first match's Pricing as a float; returns 0 when
	 * no child's RetailerID equals retailerId.
	 */
	public float getPriceForRetailer(String retailerId) throws Exception {
		for (int i = 0; i < pricingInfo.getPropertyCount(); i++) {
			SoapObject s = (SoapObject) pricingInfo.getProperty(i);
			if (retailerId.contentEquals(s.getProperty(RETAILER_ID_TAG).toString())) {
				String price = s.getProperty(PRICING_TAG).toString();
				return Float.parseFloat(price);
			}
		}

		return 0;
	}
}
