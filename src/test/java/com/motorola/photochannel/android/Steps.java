/*
 * Gives the tests shared one-line actions on the app's screens and readers for what those screens
 * show, all going through Host and Robolectric. start runs before every test and must come first,
 * because sharing and DebugActivity depend on the server and device it sets up. Many steps poll
 * with Host.waitUntil or idle the main looper, because the app answers clicks and service calls
 * asynchronously.
 */
package com.motorola.photochannel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.photochannel.android.ui.DebugActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import standin.host.Host;

/** Steps the tests share: what a user or tester does on the screens, and what they read there. */
final class Steps {

	/** A point in Chicago, near the stand-in's Chicago stores. */
	static final double LATITUDE = 41.88;
	static final double LONGITUDE = -87.63;

	private Steps() {
	}

	/** Each test's start: the stand-in, the device, and the app pointed at the stand-in and started. */
	static void start() throws Exception {
		// Host.server() is called first so the server is running before the app is pointed at it.
		Host.server();
		Host.setUpDevice();
		Host.pointAppAtServer();
	}

	/** Shares one new photo and answers the screen the app opens. */
	static <T extends Activity> T shareOnePhoto() throws Exception {
		ArrayList<Uri> photos = new ArrayList<Uri>();
		photos.add(Host.addPhoto(640, 480));
		return Host.<T>openNext(Host.share(photos)).get();
	}

	/** Shares a photo and waits for the stores near the Chicago point. */
	static StoreListActivity listStoresInChicago() throws Exception {
		StoreListActivity list = shareOnePhoto();
		Host.listStoresNear(list, LATITUDE, LONGITUDE);
		return list;
	}

	static View row(StoreListActivity list, int position) {
		// The adapter builds a fresh view with no recycled view, so the row reflects the adapter's
		// current data rather than a view already on screen.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static int drawable(Activity screen, int id) {
		return drawable(screen.getWindow().getDecorView(), id);
	}

	static int drawable(View parent, int id) {
		// Reads the resource id the drawable was created from, so tests compare R.drawable ids
		// rather than bitmaps.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The error dialog the screens show for a failed call, once it shows. */
	static ErrorDialog errorDialog() {
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (ErrorDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Picks a spinner's entry as a user does: the spinner tells its listener once, on its next
	 * layout, and not also at once as Robolectric's spinner does unless told to select for real.
	 */
	static void select(Spinner spinner, int position) {
		// The property is cleared in finally, so later spinners keep Robolectric's default
		// behaviour even if setSelection throws.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			spinner.setSelection(position);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// The listener fires on that layout, so this step waits for the layout and then runs the
		// callbacks posted to the main looper.
		Host.waitUntil(() -> !spinner.isLayoutRequested());
		ShadowLooper.idleMainLooper();
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens DebugActivity as a tester does. */
	static DebugActivity openDebug() {
		return Robolectric.buildActivity(DebugActivity.class).setup().get();
	}

	/** In DebugActivity: checks the choice, types the custom text (null leaves it) and submits. */
	static void saveChoice(DebugActivity debug, int choice, String customText) {
		((RadioButton) debug.findViewById(choice)).setChecked(true);
		if (customText != null)
			((EditText) debug.findViewById(R.id.customEditText)).setText(customText);
		debug.findViewById(R.id.debugSubmitButton).performClick();
	}

	/** The app's next start, as a process start runs it. */
	static void restartApp() {
		// Only onCreate runs again, on the same Application instance, so static singletons in the
		// test JVM are not reset.
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Waits for the activity that the given one starts, and opens it as the system would. */
	static <T extends Activity> T next(Activity from) throws Exception {
		// Waits for a started intent, unlike Shopper.next, which waits for the screen to finish.
		Host.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Host.<T>openNext(from).get();
	}

	static String startedActivity(Activity from) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		// peek leaves the intent queued, so a later next(from) can still open it. The result is
		// null when nothing was started.
		return next == null ? null : next.getComponent().getClassName();
	}
}
