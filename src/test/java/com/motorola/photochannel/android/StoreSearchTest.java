/*
 * Drives the store search end to end, starting from a store list in Chicago. It opens the search
 * screen and checks the US labels. It then switches to the second country, waits for its provinces
 * and then its cities, and searches Toronto, expecting two store rows. From that result list it
 * searches again by postal code and checks the one store's name and distance. Each Host.waitUntil
 * runs the main looper until the screen holds the new data, so the assertions after it never read
 * an earlier list.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import com.motorola.photochannel.android.ui.SearchCityOrZipCodeActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

/** J3: stores by country, province and city, or by postal code, from the store list's search. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

	@Before
	public void start() throws Exception {
		Steps.start();
	}

	@Test
	public void theUserFindsStoresByCityAndByPostalCode() throws Exception {
		SearchCityOrZipCodeActivity search = openSearch(Steps.listStoresInChicago());
		Spinner country = search.findViewById(R.id.select_country);
		Spinner state = search.findViewById(R.id.select_state);
		Spinner city = search.findViewById(R.id.select_city);
		assertEquals("USA", country.getSelectedItem());
		assertEquals("State", Steps.text(search, R.id.selectStateText));
		assertEquals("ZIP code", Steps.text(search, R.id.enterZipText));

		Steps.select(country, 1);
		// Changing the country reloads the province list. Waiting for its first item to become the
		// province prompt keeps the label and item checks from reading the US list.
		Host.waitUntil(() -> "Select province".equals(state.getAdapter().getItem(0)));
		assertEquals("Province", Steps.text(search, R.id.selectStateText));
		assertEquals("Postal code", Steps.text(search, R.id.enterZipText));
		assertEquals("Ontario", state.getAdapter().getItem(2));
		// Index 2, not 1, because index 0 holds the "Select province" prompt. The assertion above
		// checks that index 2 is Ontario.
		Steps.select(state, 2);
		// A count of 3 is the prompt plus the two cities checked below, so index 2 picks Toronto.
		Host.waitUntil(() -> city.getAdapter().getCount() == 3);
		assertEquals("Ottawa", city.getAdapter().getItem(1));
		assertEquals("Toronto", city.getAdapter().getItem(2));
		Steps.select(city, 2);
		search.findViewById(R.id.search).performClick();

		StoreListActivity toronto = Steps.next(search);
		Host.waitUntil(() -> toronto.getListAdapter() != null);
		assertEquals(2, toronto.getListAdapter().getCount());
		assertEquals("300 King St W, Toronto, ON M5V 1J5", Steps.text(Steps.row(toronto, 0), R.id.retailerLocationAddress));
		assertEquals("2200 Yonge St, Toronto, ON M4S 2C6", Steps.text(Steps.row(toronto, 1), R.id.retailerLocationAddress));

		// The second search opens from the Toronto result list, so it runs on a new search screen.
		search = openSearch(toronto);
		((EditText) search.findViewById(R.id.enter_zip)).setText("m5v1j5");
		search.findViewById(R.id.search).performClick();
		StoreListActivity postal = Steps.next(search);
		Host.waitUntil(() -> postal.getListAdapter() != null);
		assertEquals(1, postal.getListAdapter().getCount());
		assertEquals("Maple Photo", Steps.text(Steps.row(postal, 0), R.id.retailerName));
		assertEquals("435.3 miles", Steps.text(Steps.row(postal, 0), R.id.retailerLocationDistance));
	}

	/** The list's search button, then the search screen once it has its countries and provinces. */
	private static SearchCityOrZipCodeActivity openSearch(StoreListActivity list) throws Exception {
		list.findViewById(R.id.zip_location).performClick();
		SearchCityOrZipCodeActivity search = Steps.next(list);
		Spinner state = search.findViewById(R.id.select_state);
		// Once the province spinner has an adapter, the caller can read the spinners and labels.
		// Without this wait, the caller's first assertions could run before the screen has loaded
		// its lists.
		Host.waitUntil(() -> state.getAdapter() != null);
		return search;
	}
}
