/*
 * Checks that the aggregator address saved in DebugActivity is shown again when the screen reopens
 * and is the one the app calls after its next start. The single test moves through the release
 * choice, a refused empty custom address, a custom address with no listener, and back to the
 * server's own URL.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;

import com.motorola.photochannel.android.ui.DebugActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.host.Host;

/** J15: the aggregator address chosen in DebugActivity, used from the app's next start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAddressTest {

	@Before
	public void start() throws Exception {
		Steps.start();
	}

	@Test
	public void theSavedAddressIsShownAgainAndTheNextStartCallsTheAggregatorThere() throws Exception {
		String standIn = Host.server().aggregatorUrl();
		DebugActivity debug = Steps.openDebug();
		// Steps.start() has pointed the app at Host.server(), so DebugActivity opens with the
		// custom choice checked and that server's URL in the text field.
		assertTrue(checked(debug, R.id.radioCustomUrls));
		assertEquals(standIn, Steps.text(debug, R.id.customEditText));
		Steps.saveChoice(debug, R.id.radioReleaseUrls, null);

		debug = Steps.openDebug();
		assertTrue(checked(debug, R.id.radioReleaseUrls));
		assertEquals(View.GONE, debug.findViewById(R.id.customEditText).getVisibility());
		// An empty custom address is refused with a toast, and the reopened screen still shows the
		// release choice, so nothing was saved.
		Steps.saveChoice(debug, R.id.radioCustomUrls, "");
		assertTrue(ShadowToast.showedToast("Please enter a custom URL"));
		assertTrue(checked(Steps.openDebug(), R.id.radioReleaseUrls));

		// A custom address where nothing answers: from the next start the aggregator calls fail there.
		int closedPort;
		// Port 0 lets the system pick a free port, and closing the socket at once leaves a port
		// where nothing accepts connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Steps.saveChoice(Steps.openDebug(), R.id.radioCustomUrls, "http://127.0.0.1:" + closedPort + "/AggregationService/");
		Steps.restartApp();
		StoreListActivity list = Steps.shareOnePhoto();
		// The failed call shows the error dialog, and its negative button ends the store list.
		Steps.press(Steps.errorDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(list.isFinishing());

		Steps.saveChoice(Steps.openDebug(), R.id.radioCustomUrls, standIn);
		Steps.restartApp();
		list = Steps.listStoresInChicago();
		assertEquals("Maple Photo", Steps.text(Steps.row(list, 0), R.id.retailerName));
	}

	private static boolean checked(DebugActivity debug, int choice) {
		return ((RadioButton) debug.findViewById(choice)).isChecked();
	}
}
