/*
 * Stand-in for the SOAP client library, written for this app: not the library itself.
 * Posts a SoapSerializationEnvelope's request over HTTP or HTTPS (the JVM's standard
 * trust settings) and reads the answer into the envelope's bodyIn.
 */
package com.motorola.photochannel.android.soap.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;
	private String xmlVersionTag;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	/** Sends the request; the answer, also that of an HTTP error, goes to envelope.bodyIn. */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.writeRequest(xmlVersionTag).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + status + " with no answer from " + url);
			try {
				envelope.readResponse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
