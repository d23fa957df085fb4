/*
 * The device's and the tester's part for runs and tests only, under Robolectric: starts the
 * stand-in server once per JVM, points the app at it through DebugActivity as a tester does, gives
 * the media stand-in photos and the device a location fix, and waits on the app's main looper.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.RadioButton;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.ui.DebugActivity;
import com.motorola.photochannel.android.ui.IntentToPrintConfirmationActivity;
import com.motorola.photochannel.android.ui.StoreDetailAndSelectionActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.server.StandInServer;

public final class Host {

	private static StandInServer server;
	private static int photos;

	private Host() {
	}

	/** The stand-in server, started once per JVM on the ports the settings give (any free one by default). */
	public static synchronized StandInServer server() throws Exception {
		if (server == null)
			server = StandInServer.start(Integer.getInteger("standin.httpPort", 0),
					Integer.getInteger("standin.httpsPort", 0));
		return server;
	}

	/** The device's parts for this run or test: the media store and an enabled network location provider. */
	public static void setUpDevice() {
		Robolectric.setupContentProvider(MediaStandInProvider.class, "media");
		LocationManager lm = locationManager();
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** As a tester does: DebugActivity's Custom address, saved; then the app's start. */
	public static void pointAppAtServer() throws Exception {
		ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
		DebugActivity debug = controller.get();
		((RadioButton) debug.findViewById(R.id.radioCustomUrls)).setChecked(true);
		((EditText) debug.findViewById(R.id.customEditText)).setText(server().aggregatorUrl());
		debug.findViewById(R.id.debugSubmitButton).performClick();
		controller.pause().stop().destroy();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** A JPEG of the given size, in the media stand-in; answers its content Uri. */
	public static Uri addPhoto(int width, int height) throws IOException {
		File dir = new File(System.getProperty("java.io.tmpdir"), "standin-photos");
		dir.mkdirs();
		int n = ++photos;
		File image = new File(dir, "photo" + n + "-" + System.nanoTime() + ".jpg");
		File thumbnail = new File(dir, "thumb" + n + "-" + System.nanoTime() + ".jpg");
		writeJpeg(image, width, height, n);
		writeJpeg(thumbnail, 96, 64, n);
		return MediaStandInProvider.addImage(image, thumbnail);
	}

	private static void writeJpeg(File file, int width, int height, int n) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(40 * n % 256, 90, 160));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(img, "jpg", file);
	}

	/** A location fix from the network provider, delivered to the app's listeners. */
	public static void giveLocation(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting");
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Shares the photos to the app's entry, as the gallery does with ACTION_SEND_MULTIPLE. */
	public static Activity share(ArrayList<Uri> photos) {
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		share.setType("image/jpeg");
		share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
		return Robolectric.buildActivity(IntentToPrintConfirmationActivity.class, share).setup().get();
	}

	/** Once the store list asks for a location, gives it a fix there and waits for the stores. */
	public static void listStoresNear(final StoreListActivity list, double latitude, double longitude) {
		waitUntil(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		giveLocation(latitude, longitude);
		waitUntil(() -> list.getListAdapter() != null);
	}

	/** Taps the store list's row and waits for the details screen that opens to be filled. */
	public static StoreDetailAndSelectionActivity openStore(StoreListActivity list, int row) throws Exception {
		list.getListAdapter().getView(row, null, list.getListView()).performClick();
		final StoreDetailAndSelectionActivity details = Host.<StoreDetailAndSelectionActivity>openNext(list).get();
		waitUntil(() -> details.findViewById(R.id.workingHours) != null);
		return details;
	}

	/** Opens, as the system would, the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openNext(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}
}
