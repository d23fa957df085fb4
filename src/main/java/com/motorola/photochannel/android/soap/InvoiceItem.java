/*
 * Wraps one invoice-line SoapObject and reads its name, productID, quantity and unitPrice
 * properties as strings on every call, without caching or parsing them.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

public class InvoiceItem {
	private SoapObject item;

	public InvoiceItem(SoapObject i) {
		item = i;
	}

	public String getName() throws Exception{
		return item.getProperty("name").toString();
	}

	public String getProductID() throws Exception{
		return item.getProperty("productID").toString();
	}

	public String getQuantity() throws Exception{
		return item.getProperty("quantity").toString();
	}

	public String getUnitPrice() throws Exception{
		return item.getProperty("unitPrice").toString();
	}

}
