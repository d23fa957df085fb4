/*
 * One tax line of an invoice answer, giving its desc and total properties as text.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

public class TaxLine {
	private SoapObject line;

	public TaxLine(SoapObject l) {
		line = l;
	}

	public String getDesc() throws Exception{
		return line.getProperty("desc").toString();
	}

	public String getTotal() throws Exception{
		return line.getProperty("total").toString();
	}
}
