/*
 * Stand-in for the SOAP client library, written for this app: not the library itself.
 * A SOAP element that holds text only; toString() is that text.
 */
package com.motorola.photochannel.android.soap.ksoap2;

import java.io.Serializable;

public class SoapPrimitive implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
