/*
 * Stand-in for the SOAP client library, written for this app: not the library itself.
 * A SOAP element with child elements: its properties are named values in order,
 * each a String (or other value sent as its text), a SoapPrimitive or a SoapObject.
 */
package com.motorola.photochannel.android.soap.ksoap2;

import java.io.Serializable;
import java.util.ArrayList;

public class SoapObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String namespace;
	private final String name;
	private final ArrayList<String> propertyNames = new ArrayList<String>();
	private final ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public void setProperty(int index, Object value) {
		propertyValues.set(index, value);
	}

	/** The first property of that name; a name that is not there throws. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		if (index < 0)
			throw new RuntimeException("no property " + name + " in " + this.name);
		return propertyValues.get(index);
	}

	String getPropertyName(int index) {
		return propertyNames.get(index);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyValues.size(); i++)
			s.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		return s.append('}').toString();
	}
}
