/*
 * Checks the favourite star, the store details screen and the map screen, starting each test from
 * the store list near the Chicago point. The favourite is shared state: at most one store holds
 * it, and rows and details read the same value. It lasts across Host.pointAppAtServer(), after
 * which a share opens the favourite's details instead of the list. From both details and map,
 * Select leads to CustomerInformationActivity and Cancel leads back to StoreListActivity.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.motorola.photochannel.android.overlay.MapLocationOverlay;
import com.motorola.photochannel.android.ui.CustomerInformationActivity;
import com.motorola.photochannel.android.ui.StoreDetailAndSelectionActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;
import com.motorola.photochannel.android.ui.StoreMapViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.Host;

/** J4, J5 and J6: the favourite store, a store's details and choice, and the store on a map. */
@RunWith(RobolectricTestRunner.class)
public class StoreChoiceTest {

	@Before
	public void start() throws Exception {
		Steps.start();
	}

	@Test
	public void theStarOnARowTogglesTheOnlyFavouriteAndTheDetailsShowIt() throws Exception {
		StoreListActivity list = Steps.listStoresInChicago();
		View harbor = Steps.row(list, 1);
		harbor.findViewById(R.id.retailerFavourite).performClick();
		assertEquals(R.drawable.star_on, Steps.drawable(harbor, R.id.retailerFavourite));
		// Starring a second row must clear the first. The earlier row's view shows the change
		// without being rebuilt, while row 2 is fetched again to read its new state.
		View summit = Steps.row(list, 2);
		summit.findViewById(R.id.retailerFavourite).performClick();
		assertEquals(R.drawable.star_off, Steps.drawable(harbor, R.id.retailerFavourite));
		assertEquals(R.drawable.star_on, Steps.drawable(Steps.row(list, 2), R.id.retailerFavourite));
		// Tapping the star on the current favourite clears it, leaving no favourite at all.
		summit.findViewById(R.id.retailerFavourite).performClick();
		assertEquals(R.drawable.star_off, Steps.drawable(Steps.row(list, 2), R.id.retailerFavourite));

		// Row 1 is starred again so its details screen opens with the star on, and toggling it
		// there turns the star off.
		harbor.findViewById(R.id.retailerFavourite).performClick();
		StoreDetailAndSelectionActivity details = Host.openStore(list, 1);
		assertEquals(R.drawable.star_on, Steps.drawable(details, R.id.retailerFavourite));
		details.findViewById(R.id.retailerFavourite).performClick();
		assertEquals(R.drawable.star_off, Steps.drawable(details, R.id.retailerFavourite));
	}

	@Test
	public void aFavouriteSurvivesARestartAndTheNextShareOpensItsDetails() throws Exception {
		StoreListActivity list = Steps.listStoresInChicago();
		Steps.row(list, 1).findViewById(R.id.retailerFavourite).performClick();

		// Host.pointAppAtServer() runs again as a restart would, and the favourite set before it
		// must still be in effect.
		Host.pointAppAtServer();
		StoreDetailAndSelectionActivity details = Steps.shareOnePhoto();
		// The details fill in after the store call returns, so the test waits for the hours table
		// before reading the address.
		Host.waitUntil(() -> details.findViewById(R.id.workingHours) != null);
		assertEquals("455 N Clark St, Chicago, IL 60654", Steps.text(details, R.id.retailerLocationAddress));
		assertEquals(R.drawable.star_on, Steps.drawable(details, R.id.retailerFavourite));

		details.findViewById(R.id.retailerFavourite).performClick();
		Steps.listStoresInChicago(); // with no favourite the next share lists the stores again
	}

	@Test
	public void theDetailsShowTheStoreAndSelectGoesOnToTheCustomersDetails() throws Exception {
		StoreDetailAndSelectionActivity details = Host.openStore(Steps.listStoresInChicago(), 0);
		assertEquals("Store Details", details.getTitle().toString());
		assertEquals("Maple Photo", Steps.text(details, R.id.retailerName));
		assertEquals(R.drawable.cvsphoto, Steps.drawable(details, R.id.retailerImage));
		assertEquals("120 W Madison St, Chicago, IL 60602", Steps.text(details, R.id.retailerLocationAddress));
		assertEquals("312-555-0118", Steps.text(details, R.id.retailerLocationPhone));
		assertEquals("Distance: 0.2 miles", Steps.text(details, R.id.retailerLocationDistance));
		assertEquals("$0.19 each", Steps.text(details, R.id.storeInfoPrice));
		TableLayout hours = details.findViewById(R.id.workingHours);
		assertEquals(7, hours.getChildCount());
		TableRow monday = (TableRow) hours.getChildAt(0);
		assertEquals("Monday: ", ((TextView) monday.getChildAt(0)).getText().toString());
		assertEquals("8:00 AM - 10:00 PM", ((TextView) monday.getChildAt(1)).getText().toString());

		details.findViewById(R.id.storeInfoCancel).performClick();
		// Cancel starts a new StoreListActivity, which needs its own location lookup before row 0
		// can be opened.
		StoreListActivity list = Steps.next(details);
		Host.listStoresNear(list, Steps.LATITUDE, Steps.LONGITUDE);
		details = Host.openStore(list, 0);
		details.findViewById(R.id.storeInfoSubmit).performClick();
		CustomerInformationActivity customer = Steps.next(details);
		// Its session is created at the order service that Select pointed the app at.
		Dialog waiting = ShadowDialog.getLatestDialog();
		Host.waitUntil(() -> !waiting.isShowing());
		assertEquals(waiting, ShadowDialog.getLatestDialog());
		assertFalse(customer.isFinishing());
	}

	@Test
	public void theMapShowsTheStoreAndLetsTheUserChooseIt() throws Exception {
		StoreDetailAndSelectionActivity details = Host.openStore(Steps.listStoresInChicago(), 0);
		shadowOf(details).clickMenuItem(1); // View Map
		// The intent is kept so that a second map screen can be built from it after Cancel.
		Intent toMap = shadowOf(details).peekNextStartedActivity();
		StoreMapViewActivity map = Steps.next(details);

		MapView mapView = map.findViewById(R.id.map_view);
		MapLocationOverlay overlay = (MapLocationOverlay) mapView.getOverlays().get(0);
		GeoPoint store = overlay.getSelectedLocation();
		// E6 values are millionths of a degree, so dividing by 1E6 gives degrees, and 1E-5 allows
		// for the rounding.
		assertEquals(41.882, store.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(-87.631, store.getLongitudeE6() / 1E6, 1E-5);
		Point centre = mapView.getProjection().toPixels(store, null);
		// The projection must put the store at the map's centre, within one pixel.
		assertEquals(mapView.getWidth() / 2.0, centre.x, 1);
		assertEquals(mapView.getHeight() / 2.0, centre.y, 1);
		// At zoom z, a map made of 256-pixel tiles is 256 × 2^z pixels round, so at zoom 12 one
		// degree of longitude spans 256 × 4096 / 360 ≈ 2912.7 pixels.
		Point oneDegreeEast = mapView.getProjection()
				.toPixels(new GeoPoint(store.getLatitudeE6(), store.getLongitudeE6() + 1000000), null);
		assertEquals(256 * Math.pow(2, 12) / 360, oneDegreeEast.x - centre.x, 1); // zoom 12
		TextView label = (TextView) mapView.getChildAt(0);
		assertEquals("120 W Madison St\nChicago, IL 60602", label.getText().toString());
		// The address label is pinned to the store's GeoPoint through MapView.LayoutParams.
		assertEquals(store, ((MapView.LayoutParams) label.getLayoutParams()).point);

		map.findViewById(R.id.mapStoreInfoCancel).performClick();
		assertEquals(StoreListActivity.class.getName(), Steps.startedActivity(map));
		map = Robolectric.buildActivity(StoreMapViewActivity.class, toMap).setup().get();
		map.findViewById(R.id.mapStoreInfoSubmit).performClick();
		assertEquals(CustomerInformationActivity.class.getName(), Steps.startedActivity(map));

		// Opened with OrderComplete set to true, the map hides its button panel, so neither Select
		// nor Cancel is offered.
		Intent fromOrder = new Intent(RuntimeEnvironment.getApplication(), StoreMapViewActivity.class)
				.putExtra("OrderComplete", true);
		map = Robolectric.buildActivity(StoreMapViewActivity.class, fromOrder).setup().get();
		assertEquals(View.GONE, map.findViewById(R.id.buttonPannel).getVisibility());
	}
}
