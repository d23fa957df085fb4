/*
 * Stand-in for the SOAP client library, written for this app: not the library itself.
 * Writes the request in a SOAP 1.1 envelope and reads the answer into bodyIn:
 * the first element in soap:Body becomes a SoapObject whose properties are its child
 * elements in order, under their local names (an element with child elements, or with
 * neither children nor text, is a SoapObject; one with text only is a SoapPrimitive);
 * a soap:Fault becomes a SoapFault.
 */
package com.motorola.photochannel.android.soap.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Kept for the app's calls: requests are always written in the .NET literal style, SOAP 1.1. */
	public boolean dotNet;
	public String encodingStyle;

	public Object bodyIn;
	private SoapObject bodyOut;

	/** version 110 is SOAP 1.1, the only version written. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	String writeRequest(String xmlVersionTag) {
		StringBuilder s = new StringBuilder();
		if (xmlVersionTag != null)
			s.append(xmlVersionTag);
		s.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body><").append(bodyOut.getName());
		if (bodyOut.getNamespace() != null && bodyOut.getNamespace().length() > 0)
			escape(s.append(" xmlns=\""), bodyOut.getNamespace()).append('"');
		writeProperties(s.append('>'), bodyOut);
		return s.append("</").append(bodyOut.getName()).append("></soap:Body></soap:Envelope>").toString();
	}

	/** Each property as an element named after it, in the request's namespace. */
	private static void writeProperties(StringBuilder s, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			if (value == null) {
				s.append('<').append(name).append("/>");
				continue;
			}
			s.append('<').append(name).append('>');
			if (value instanceof SoapObject)
				writeProperties(s, (SoapObject) value);
			else
				escape(s, value.toString());
			s.append("</").append(name).append('>');
		}
	}

	private static StringBuilder escape(StringBuilder s, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': s.append("&amp;"); break;
			case '<': s.append("&lt;"); break;
			case '>': s.append("&gt;"); break;
			case '"': s.append("&quot;"); break;
			default: s.append(c);
			}
		}
		return s;
	}

	/** Reads an answer into bodyIn; an answer that is not a SOAP envelope throws. */
	void readResponse(InputStream in) throws IOException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser p = factory.newPullParser();
			p.setInput(in, null);
			p.nextTag();
			p.require(XmlPullParser.START_TAG, ENV, "Envelope");
			p.nextTag();
			p.require(XmlPullParser.START_TAG, ENV, "Body");
			p.nextTag();
			p.require(XmlPullParser.START_TAG, null, null);
			if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName()))
				bodyIn = readFault(p);
			else
				bodyIn = readElement(p, true);
		} catch (XmlPullParserException e) {
			throw new IOException("not a SOAP answer: " + e.getMessage(), e);
		}
	}

	private static Object readElement(XmlPullParser p, boolean isObject) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(p.getNamespace(), p.getName());
		StringBuilder text = new StringBuilder();
		for (int event = next(p); event != XmlPullParser.END_TAG; event = next(p)) {
			if (event == XmlPullParser.START_TAG)
				object.addProperty(p.getName(), readElement(p, false));
			else if (event == XmlPullParser.TEXT)
				text.append(p.getText());
		}
		if (isObject || object.getPropertyCount() > 0 || text.toString().trim().length() == 0)
			return object;
		return new SoapPrimitive(text.toString());
	}

	/** The next event inside an element: an answer that ends there is not XML. */
	private static int next(XmlPullParser p) throws IOException, XmlPullParserException {
		int event = p.next();
		if (event == XmlPullParser.END_DOCUMENT)
			throw new XmlPullParserException("the answer ends early", p, null);
		return event;
	}

	private static SoapFault readFault(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapFault fault = new SoapFault();
		for (int event = next(p); event != XmlPullParser.END_TAG; event = next(p)) {
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			String value = readElement(p, false).toString();
			if (name.equals("faultcode"))
				fault.faultcode = value;
			else if (name.equals("faultstring"))
				fault.faultstring = value;
		}
		return fault;
	}
}
