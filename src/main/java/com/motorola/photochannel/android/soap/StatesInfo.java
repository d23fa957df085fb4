/*
 * Turns a province list answer into the entries of a state chooser: names by index for display,
 * abbreviations by the same index, and a name array with a prompt in front.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

/**
 * Wraps a province list answer in which each child carries ProvinceName and Abbreviation.
 */
public class StatesInfo {
	private SoapObject states;

	public StatesInfo(SoapObject provinceList)
	{
		states = provinceList;
	}

	/**
	 * Index 0 holds a prompt entry, so state i sits at i + 1, as in CitiesInfo.
	 */
	public String[] getStateNames(String countryAbbrev) throws Exception
	{
		// One slot more than the list has; an empty list yields only the prompt.
		String[] s = new String[states.getPropertyCount() + 1];
		// Only the abbreviation "CA" gets the province prompt; any other value, null included,
		// gets the state prompt.
		s[0] = "CA".equals(countryAbbrev) ? "Select province" : "Select state";
		for(int i = 0; i < states.getPropertyCount(); i++)
		{
			s[i + 1] = getStateName(i);
		}
		return s;
	}

	public String getStateName(int stateIndex) throws Exception
	{
        // stateIndex counts from 0 in the answer, so a chooser position p from getStateNames maps
        // to p - 1.
        return ((SoapObject)states.getProperty(stateIndex)).getProperty("ProvinceName").toString();
	}

	public String getStateAbbrevioation(int stateIndex) throws Exception
	{
        return ((SoapObject)states.getProperty(stateIndex)).getProperty("Abbreviation").toString();
	}
}
