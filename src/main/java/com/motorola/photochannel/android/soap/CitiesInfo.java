/*
 * Wraps a city-list SoapObject whose properties are child objects, each holding a CityName, and
 * turns them into strings for a picker.
 */
package com.motorola.photochannel.android.soap;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

public class CitiesInfo {
	private SoapObject cities;
	
	public CitiesInfo(SoapObject cityInfo)
	{
		cities = cityInfo;
	}
	
	/**
	 * Returns count + 1 entries with a fixed prompt at index 0, so list position p maps to city
	 * index p - 1; for example, 3 cities give 4 entries.
	 */
	public String[] getCityNames() throws Exception
	{
		String[] s = new String[cities.getPropertyCount() + 1];
		s[0] = "Select city";
		for(int i = 0; i < cities.getPropertyCount(); i++)
		{
			s[i + 1] = getCityName(i); 
		}
		return s;
	}
	
	public int getCitiesCount()
	{
		return cities.getPropertyCount();
	}
		
	public String getCityName(int cityIndex) throws Exception
	{
        return ((SoapObject)cities.getProperty(cityIndex)).getProperty("CityName").toString();
	}
}
