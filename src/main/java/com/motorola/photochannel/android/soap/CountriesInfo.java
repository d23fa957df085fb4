/*
 * Reads country entries from a SoapObject by position, each entry being a child object with
 * CountryName and Abbreviation properties.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

public class CountriesInfo {
	private SoapObject countries;
	
	public CountriesInfo(SoapObject countryList)
	{
		countries = countryList;
	}
	
	/**
	 * Unlike the city list, no prompt entry is added, so the array index equals the country index
	 * that getCountryAbbrevioation expects.
	 */
	public String[] getCountryNames() throws Exception
	{
		String[] s = new String[countries.getPropertyCount()];
		for(int i = 0; i < countries.getPropertyCount(); i++)
		{
			s[i] = getCountryName(i); 
		}
		return s;
	}

	public int getCountriesCount()
	{
		return countries.getPropertyCount();
	}
	
	public String getCountryName(int countryIndex) throws Exception
	{
        return ((SoapObject)countries.getProperty(countryIndex)).getProperty("CountryName").toString();
	}

	public String getCountryAbbrevioation(int countryIndex) throws Exception
	{
        return ((SoapObject)countries.getProperty(countryIndex)).getProperty("Abbreviation").toString();
	}
	
}
