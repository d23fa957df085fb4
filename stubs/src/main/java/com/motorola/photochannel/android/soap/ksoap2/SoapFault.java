/*
 * Stand-in for the SOAP client library, written for this app: not the library itself.
 * A soap:Fault answer, as HttpTransportSE.call leaves it in SoapSerializationEnvelope.bodyIn.
 */
package com.motorola.photochannel.android.soap.ksoap2;

/**
 * Unlike ksoap2's SoapFault, not an IOException.
 */
public class SoapFault {

	public String faultcode;
	public String faultstring;
}
