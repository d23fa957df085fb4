/*
 * Drives a shopper through the ordering screens for the ordering tests, building on Host and
 * Steps. customerInformation shares photos, lists the nearby stores and opens a store's customer
 * screen. signIn, confirm and order then carry the same order forward one screen at a time. Each
 * step waits for the previous screen to finish or a dialog to close before it opens the next one,
 * because the app reaches those points asynchronously. The other helpers read back what the app
 * produced: invoice rows, the upload notification, dialogs, and the photos the server received.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.ui.CustomerInformationActivity;
import com.motorola.photochannel.android.ui.OrderConfirmationActivity;
import com.motorola.photochannel.android.ui.PrintQuantityActivity;
import com.motorola.photochannel.android.ui.StoreDetailAndSelectionActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.host.Host;

/** The user's common path through the order screens, for the ordering jobs' tests. */
final class Shopper {

	/** Store list rows near Chicago: Maple Photo (no membership) and Harbor Prints Club ("Member Number"). */
	static final int MAPLE = 0, HARBOR = 1;

	/**
	 * Counts the phones handed out by newPhone in this JVM, so each call gets a different middle
	 * part.
	 */
	private static int users;

	private Shopper() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Shares that many photos, lists the stores near Chicago, selects the row's store: its customer screen, signed in to a session. */
	static CustomerInformationActivity customerInformation(int row, ArrayList<Uri> photos) throws Exception {
		StoreListActivity list = Host.<StoreListActivity>openNext(Host.share(photos)).get();
		Host.listStoresNear(list, Steps.LATITUDE, Steps.LONGITUDE);
		StoreDetailAndSelectionActivity details = Host.openStore(list, row);
		// Select starts the customer screen, which shows a wait dialog. waitForDialogToClose waits
		// that dialog out before the screen is returned.
		details.findViewById(R.id.storeInfoSubmit).performClick();
		CustomerInformationActivity customer = Host.<CustomerInformationActivity>openNext(details).get();
		waitForDialogToClose();
		return customer;
	}

	static ArrayList<Uri> photos(int count) throws Exception {
		ArrayList<Uri> photos = new ArrayList<Uri>();
		for (int i = 0; i < count; i++)
			photos.add(Host.addPhoto(1600, 1200));
		return photos;
	}

	static void waitForDialogToClose() {
		// The latest dialog is captured once, so the wait ends when that dialog closes even if
		// another dialog shows later.
		final Dialog wait = ShadowDialog.getLatestDialog();
		Host.waitUntil(() -> !wait.isShowing());
	}

	/** A phone number, the user's login, that no earlier test used. */
	static String newPhone() {
		// The counter keeps numbers unique within one run, and the nanoTime remainder (0 to 99999)
		// makes a repeat across runs unlikely. For example, the second call in a run has the
		// middle part 1002.
		return "312-555-" + (1000 + ++users) + "-" + System.nanoTime() % 100000;
	}

	/** Types the details (membership only where the field shows) and taps Continue. */
	static void fillIn(CustomerInformationActivity customer, String phone, String membership) {
		type(customer, R.id.name, "Ann");
		type(customer, R.id.lastname, "Lee");
		type(customer, R.id.phone, phone);
		type(customer, R.id.email, "ann@example.org");
		// Null stands for a store with no membership field, so nothing is typed there.
		if (membership != null)
			type(customer, R.id.membershipNumberValue, membership);
		customer.findViewById(R.id.loginSubmitButton).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the screen to finish and opens the one it started. */
	static <T extends Activity> T next(final Activity from) throws Exception {
		// Unlike Steps.next, this waits for the screen to finish rather than for a started intent,
		// so it suits screens that finish as they hand over.
		Host.waitUntil(() -> from.isFinishing());
		return Host.<T>openNext(from).get();
	}

	/** From a new customer screen: signed in, the print quantities. */
	static PrintQuantityActivity signIn(CustomerInformationActivity customer, String membership) throws Exception {
		fillIn(customer, newPhone(), membership);
		return next(customer);
	}

	/** Submit on the quantities: the confirmation screen, its invoice filled. */
	static OrderConfirmationActivity confirm(PrintQuantityActivity quantities) throws Exception {
		return confirmScreen(quantities).get();
	}

	static ActivityController<OrderConfirmationActivity> confirmScreen(final PrintQuantityActivity quantities)
			throws Exception {
		quantities.findViewById(R.id.submitCartButton).performClick();
		Host.waitUntil(() -> quantities.isFinishing());
		// The invoice table fills in after the confirmation screen opens, so the controller is
		// returned only once the table has at least one row.
		ActivityController<OrderConfirmationActivity> screen = Host.openNext(quantities);
		final TableLayout invoice = (TableLayout) screen.get().findViewById(R.id.orderInvoiceTable);
		Host.waitUntil(() -> invoice.getChildCount() > 0);
		return screen;
	}

	/** Photos to the confirmation screen at Maple Photo. */
	static OrderConfirmationActivity confirmation(ArrayList<Uri> photos) throws Exception {
		// MAPLE needs no membership, so the membership passed in is null.
		return confirm(signIn(customerInformation(MAPLE, photos), null));
	}

	/** Waits for the upload and the order's completion to end; the screen the upload task opened. */
	static Intent uploadEnded() {
		Host.waitUntil(() -> !FileUploadManager.instance().isUploading());
		// getNextStartedActivity also removes the intent from the application's queue, so a second
		// call returns the one started after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps Submit on the confirmation and waits for the upload to end. */
	static Intent order(OrderConfirmationActivity confirmation) {
		confirmation.findViewById(R.id.verify_order_submit).performClick();
		return uploadEnded();
	}

	static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Each row of an invoice table as "name value". */
	static List<String> rows(TableLayout table) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			// Rows whose first child is not a TextView are skipped. The two texts are joined with
			// nothing between them, so the name "Total: " and the value "$1.00" read "Total:
			// $1.00".
			if (row.getChildAt(0) instanceof TextView)
				rows.add(((TextView) row.getChildAt(0)).getText() + "" + ((TextView) row.getChildAt(1)).getText());
		}
		return rows;
	}

	/** The upload's status bar entry, or null. */
	static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only notification id 1 is read, and the result is null when nothing has been posted
		// under it.
		return shadowOf(nm).getNotification(1);
	}

	/** The notification's custom view, as the status bar shows it. */
	static View shown(Notification n) {
		// apply inflates the RemoteViews into a real view tree under a throwaway FrameLayout, so
		// tests can find its child views by id.
		return n.contentView.apply(app(), new FrameLayout(app()));
	}

	/** Waits for a dialog other than the wait dialog to show. */
	static AlertDialog shownDialog() {
		Host.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it has to be excluded or the wait dialog
			// would match.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The photo's file, as the media store gives it. */
	static File file(Uri photo) {
		Cursor c = app().getContentResolver().query(photo, null, null, null, null);
		c.moveToFirst();
		// The media store's _data column holds the image's file path, and a missing column throws
		// rather than returning -1.
		File f = new File(c.getString(c.getColumnIndexOrThrow("_data")));
		c.close();
		return f;
	}

	/** The photos received by the server since the given snapshot of its uploads, in order. */
	static List<byte[]> receivedSince(Map<String, byte[]> before) throws Exception {
		List<byte[]> received = new ArrayList<byte[]>();
		// Keys already present in the snapshot are skipped, and the result follows the iteration
		// order of uploads().
		for (Map.Entry<String, byte[]> e : Host.server().uploads().entrySet())
			if (!before.containsKey(e.getKey()))
				received.add(e.getValue());
		return received;
	}
}
