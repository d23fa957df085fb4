/*
 * Covers how StoreListActivity finds and shows stores: by device location, or by a city search
 * when no provider is enabled. It also covers what happens when the user leaves mid-lookup and
 * when a service call is refused. One test calls WebServiceManager directly to check that answers
 * to concurrent calls reach their own callbacks.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import com.motorola.photochannel.android.soap.WebServiceManager;
import com.motorola.photochannel.android.soap.ksoap2.SoapObject;
import com.motorola.photochannel.android.ui.SearchCityOrZipCodeActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.host.Host;

/** J2: the stores near the device, and what the list does without a location or a service. */
@RunWith(RobolectricTestRunner.class)
public class StoreListTest {

	@Before
	public void start() throws Exception {
		Steps.start();
	}

	@Test
	public void theStoresNearTheDeviceAreListedNearestFirst() throws Exception {
		StoreListActivity list = Steps.listStoresInChicago();

		assertEquals("Choose a retail print destination", list.getTitle().toString());
		View maple = Steps.row(list, 0);
		assertEquals("Maple Photo", Steps.text(maple, R.id.retailerName));
		assertEquals(R.drawable.cvsphoto, Steps.drawable(maple, R.id.retailerImage));
		assertEquals("120 W Madison St, Chicago, IL 60602", Steps.text(maple, R.id.retailerLocationAddress));
		assertEquals("312-555-0118", Steps.text(maple, R.id.retailerLocationPhone));
		// Rows come nearest first, with 0.2 miles in row 0 before 0.7 miles in row 1.
		assertEquals("0.2 miles", Steps.text(maple, R.id.retailerLocationDistance));
		assertEquals("4x6 Prints: $0.19 each", Steps.text(maple, R.id.retailerLocationPrice));
		// The membership notice is hidden for the store with no membership and shown for the club
		// row.
		assertEquals(View.GONE, maple.findViewById(R.id.membershipRequired).getVisibility());
		assertEquals(R.drawable.star_off, Steps.drawable(maple, R.id.retailerFavourite));

		View harbor = Steps.row(list, 1);
		assertEquals("Harbor Prints Club", Steps.text(harbor, R.id.retailerName));
		assertEquals(R.drawable.samsclub, Steps.drawable(harbor, R.id.retailerImage));
		assertEquals("0.7 miles", Steps.text(harbor, R.id.retailerLocationDistance));
		assertEquals("4x6 Prints: $0.17 each", Steps.text(harbor, R.id.retailerLocationPrice));
		assertEquals(View.VISIBLE, harbor.findViewById(R.id.membershipRequired).getVisibility());
		assertEquals("Summit Warehouse Photo", Steps.text(Steps.row(list, 2), R.id.retailerName));
	}

	@Test
	public void withNoLocationProviderTheUserSearchesByCityAndTheStoresShowNoDistance() throws Exception {
		LocationManager location = Host.locationManager();
		// With both providers off, the app has no way to locate the device, which leads to the
		// no-provider alert.
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		StoreListActivity list = Steps.shareOnePhoto();

		// ProgressDialog is also an AlertDialog, so it is excluded in order to wait for the real
		// alert.
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_location_provider),
				shadowOf(alert).getMessage().toString());
		Steps.press(alert, AlertDialog.BUTTON_POSITIVE);
		SearchCityOrZipCodeActivity search = Steps.next(list);
		Spinner state = search.findViewById(R.id.select_state);
		Spinner city = search.findViewById(R.id.select_city);
		Host.waitUntil(() -> state.getAdapter() != null);

		// Search is refused with a toast when no state has been picked.
		search.findViewById(R.id.search).performClick();
		assertEquals("Please select state.", ShadowToast.getTextOfLatestToast());

		// select waits for the spinner's next layout, where its listener fires. The city spinner
		// fills only after the state listener has run.
		Steps.select(state, 2); // Illinois
		Host.waitUntil(() -> city.getAdapter().getCount() == 3); // Select city, Chicago, Evanston
		Steps.select(city, 1);
		search.findViewById(R.id.search).performClick();
		StoreListActivity chicago = Steps.next(search);
		Host.waitUntil(() -> chicago.getListAdapter() != null);
		// Stores found by city have no distance from the device, so every row shows n/a.
		assertEquals(4, chicago.getListAdapter().getCount());
		for (int i = 0; i < 4; i++)
			assertEquals("n/a miles", Steps.text(Steps.row(chicago, i), R.id.retailerLocationDistance));
	}

	@Test
	public void leavingForTheSearchWhileTheLocationIsAwaitedStopsTheLookupAndItsTimeout() throws Exception {
		ActivityController<StoreListActivity> screen = Host.openNext(Host.share(Shopper.photos(1)));
		// Waits until a location listener is registered, so the lookup is known to be in flight
		// when the user leaves.
		Host.waitUntil(() -> !shadowOf(Host.locationManager()).getLocationUpdateListeners().isEmpty());

		screen.get().findViewById(R.id.zip_location).performClick();
		assertTrue(screen.get().isFinishing());
		// Driving the lifecycle through to destroy must remove the location listener.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners().isEmpty());
		// Idling 16 seconds runs everything scheduled in that span. No timeout alert may appear,
		// only a progress dialog or none at all.
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(latest == null || latest instanceof android.app.ProgressDialog);
	}

	/** Two calls in flight at once: each answer reaches the one who asked for it. */
	@Test
	public void eachAnswerGoesToItsOwnCaller() throws Exception {
		WebServiceManager service = WebServiceManager.instance();
		Object[] answers = new Object[3];
		// The first answer is the session that both later calls use, so they start only after it
		// arrives.
		service.Login(answer -> answers[0] = answer, "03C5E682-4777-4b8f");
		Host.waitUntil(() -> answers[0] != null);
		service.GetRetailers(answer -> answers[1] = answer, answers[0].toString());
		// The two calls run at the same time, and each result's SOAP name shows that it reached
		// its own callback.
		service.GetPricingForProduct(answer -> answers[2] = answer, answers[0].toString(), "Prints4x6");
		Host.waitUntil(() -> answers[1] != null && answers[2] != null);
		assertEquals("retailerInfoList", ((SoapObject) answers[1]).getName());
		assertEquals("retailerPricingList", ((SoapObject) answers[2]).getName());
	}

	@Test
	public void aRefusedCallShowsTheErrorDialogAndRetryGoesOnWithTheChain() throws Exception {
		// Only the next Login call is refused, so Retry's repeat succeeds and the chain goes on to
		// the store list.
		Host.server().refuseNext("Login");
		StoreListActivity list = Steps.shareOnePhoto();

		ErrorDialog error = Steps.errorDialog();
		assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Steps.press(error, AlertDialog.BUTTON_POSITIVE);
		Host.listStoresNear(list, Steps.LATITUDE, Steps.LONGITUDE);
		assertEquals("Maple Photo", Steps.text(Steps.row(list, 0), R.id.retailerName));
		assertFalse(error.isShowing());
	}
}
