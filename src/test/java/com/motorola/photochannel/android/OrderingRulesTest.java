/*
 * Checks the rules behind the ordering jobs, each test starting from the state Steps.start sets up
 * and reaching screens through the Shopper helpers. refuseNext makes one server call fail at a
 * time to reach the retry paths. Touches and menu items go through Robolectric shadows, and the
 * main looper is idled after each UI change so posted work has run before the checks.
 */
package com.motorola.photochannel.android;

import static com.motorola.photochannel.android.Shopper.*;
import static com.motorola.photochannel.android.Steps.press;
import static com.motorola.photochannel.android.Steps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.ui.CustomerInformationActivity;
import com.motorola.photochannel.android.ui.ErrorActivity;
import com.motorola.photochannel.android.ui.ExtendedUploadActivity;
import com.motorola.photochannel.android.ui.OrderCompletionActivity;
import com.motorola.photochannel.android.ui.OrderConfirmationActivity;
import com.motorola.photochannel.android.ui.PrintQuantityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.host.Host;

/** The rules the ordering jobs rest on: sign-in, the cart, the upload and its failures. */
@RunWith(RobolectricTestRunner.class)
public class OrderingRulesTest {

	@Before
	public void setUp() throws Exception {
		Steps.start();
	}

	@Test
	public void j7_aMembershipRetailerShowsItsLabelAndEveryFieldIsRequired() throws Exception {
		CustomerInformationActivity customer = customerInformation(HARBOR, photos(1));

		// The HARBOR retailer asks for a membership number and uses its label as both caption and
		// hint.
		assertEquals(View.VISIBLE, customer.findViewById(R.id.membershipNumberValue).getVisibility());
		assertEquals("Member Number", text(customer, R.id.membershipNumberText));
		assertEquals("Member Number", ((EditText) customer.findViewById(R.id.membershipNumberValue)).getHint());
		int toasts = ShadowToast.shownToastCount();
		// Empty membership number, then empty phone: each attempt shows the toast, so the count
		// grows by two and the screen stays open.
		fillIn(customer, newPhone(), "");
		assertEquals("All fields are required", ShadowToast.getTextOfLatestToast());
		fillIn(customer, "", "M-1");
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(customer.isFinishing());
	}

	@Test
	public void j7_aNewUserIsCreatedThenLogsInWithTheDetailsPrefilled() throws Exception {
		CustomerInformationActivity customer = customerInformation(HARBOR, photos(1));
		String phone = newPhone();
		// Only the first user creation is refused, so Retry on the login dialog succeeds.
		Host.server().refuseNext("CreateNewUserWithMembershipID");
		fillIn(customer, phone, "M-77");
		PrintQuantityActivity quantities = retried(customer);

		// Back from the quantities screen returns to the customer details.
		quantities.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CustomerInformationActivity again = next(quantities);
		waitForDialogToClose();
		// Every detail is prefilled except the membership number, which has to be typed again.
		assertEquals(Arrays.asList("Ann", "Lee", phone, "ann@example.org", ""), Arrays.asList(text(again, R.id.name),
				text(again, R.id.lastname), text(again, R.id.phone), text(again, R.id.email),
				text(again, R.id.membershipNumberValue)));
		// The next login is refused once, then retried.
		Host.server().refuseNext("LoginUser");
		type(again, R.id.membershipNumberValue, "M-77");
		again.findViewById(R.id.loginSubmitButton).performClick();
		retried(again);

		// another install that knows the phone number does not sign in as this user
		app().getSharedPreferences("photochannelSessionPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		// With the session preferences cleared, the same phone and membership number are expected
		// to fail the login.
		fillIn(customerInformation(HARBOR, photos(1)), phone, "M-77");
		assertEquals("Login failed! Retry?", shadowOf(shownDialog()).getMessage().toString());
	}

	/** Only the call named before is refused: the login's Retry dialog shows, and Retry goes on. */
	private static PrintQuantityActivity retried(CustomerInformationActivity customer) throws Exception {
		AlertDialog retry = shownDialog();
		assertEquals("Login failed! Retry?", shadowOf(retry).getMessage().toString());
		press(retry, DialogInterface.BUTTON_POSITIVE);
		return next(customer);
	}

	@Test
	public void j8_aQuantityAndApplyToAllChangeTheRowPriceTheSubtotalAndTheCart() throws Exception {
		PrintQuantityActivity quantities = signIn(customerInformation(MAPLE, photos(2)), null);
		ListView list = quantities.getListView();

		((Spinner) list.getChildAt(1).findViewById(R.id.photoQuantityNumber)).setSelection(2);
		ShadowLooper.idleMainLooper();
		// Selection 2 on the first row means 3 prints, so 3 x $0.19 = $0.57; with the second row
		// at 1, the total is 4 prints, or $0.76.
		assertEquals("$0.57", text(list.getChildAt(1), R.id.photoQuantityPrice));
		assertEquals("4 Prints ($0.19 ea)", text(quantities, R.id.subtotalQuantity));
		assertEquals("Sub-Total: $0.76", text(quantities, R.id.subtotalPrice));

		((Spinner) quantities.findViewById(R.id.allPhotosQuantityNumber)).setSelection(4);
		// Selection 4 applied to all means 5 prints per photo: 5 x $0.19 = $0.95 each and $1.90
		// for both.
		quantities.findViewById(R.id.apply_quantity_all_photos).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("$0.95", text(list.getChildAt(1), R.id.photoQuantityPrice));
		assertEquals("$0.95", text(list.getChildAt(2), R.id.photoQuantityPrice));
		assertEquals("Sub-Total: $1.90", text(quantities, R.id.subtotalPrice));
		List<String> invoice = rows((TableLayout) confirm(quantities).findViewById(R.id.orderInvoiceTable));
		// The cart sent to the server carries the new quantities.
		assertEquals(Arrays.asList("5 - 4x6 Print: $0.95", "5 - 4x6 Print: $0.95"), invoice.subList(0, 2));
	}

	@Test
	public void j8_removedPhotosLeaveTheCartAndTheBatchAndNoPhotosAsksForSome() throws Exception {
		PrintQuantityActivity quantities = signIn(customerInformation(MAPLE, photos(2)), null);
		ListView list = quantities.getListView();
		// A touch on the row itself, not on its remove button, must not remove it.
		liftFingerOff(list.getChildAt(1));
		assertEquals(3, list.getChildCount()); // a finger lifted off the row, not its remove button
		remove(list.getChildAt(1));
		remove(list.getChildAt(1));
		assertEquals(1, list.getChildCount()); // the header only
		assertEquals("Sub-Total: $0.00", text(quantities, R.id.subtotalPrice));
		// Submitting with no photos asks for some instead of going on.
		quantities.findViewById(R.id.submitCartButton).performClick();
		assertEquals("Please add photos.", shadowOf(shownDialog()).getMessage().toString());

		// Adds a 1200x1600 photo and returns it below as the result of the pick request.
		Uri added = Host.addPhoto(1200, 1600);
		shadowOf(quantities).clickMenuItem(PrintQuantityActivity.ADD_PHOTO_ID);
		Intent pick = shadowOf(quantities).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(quantities).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(added));
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getChildCount());
		Map<String, byte[]> before = Host.server().uploads();
		OrderConfirmationActivity confirmation = confirm(quantities);
		assertEquals("1 - 4x6 Print: $0.19", rows((TableLayout) confirmation.findViewById(R.id.orderInvoiceTable)).get(0));
		// Tax is 6.25% of $0.19 = $0.011875, shown as $0.01.
		assertEquals("Tax (IL 6.25%): $0.01", rows((TableLayout) confirmation.findViewById(R.id.orderInvoiceTable)).get(1));
		assertOpens(OrderCompletionActivity.class, order(confirmation));
		List<byte[]> received = receivedSince(before);
		// Only the added photo is sent: the removed ones left the batch as well as the list.
		assertEquals(1, received.size());
		assertArrayEquals(Files.readAllBytes(file(added).toPath()), received.get(0));
	}

	/** Lifts a finger off the row's remove button. */
	private static void remove(View row) {
		liftFingerOff(row.findViewById(R.id.cancelButton));
	}

	private static void liftFingerOff(View view) {
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP alone, with down and event time both now, at (0, 0) and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		// Runs whatever the touch posted before the caller checks the list.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void j9_editOrderChangesTheInvoiceAndTheOrderStillCompletes() throws Exception {
		ActivityController<OrderConfirmationActivity> screen = confirmScreen(signIn(customerInformation(MAPLE, photos(1)), null));
		OrderConfirmationActivity confirmation = screen.get();

		shadowOf(confirmation).clickMenuItem(Menu.FIRST); // Edit Order
		// The confirmation is paused while the quantities screen is in front and resumed after
		// that screen finishes.
		screen.pause();
		PrintQuantityActivity edit = Host.<PrintQuantityActivity>openNext(confirmation).get();
		((Spinner) edit.getListView().getChildAt(1).findViewById(R.id.photoQuantityNumber)).setSelection(2);
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.submitCartButton).performClick();
		// Waits for the edit screen to finish after submit.
		Host.waitUntil(() -> edit.isFinishing());
		assertNull(shadowOf(edit).getNextStartedActivity()); // back to the confirmation
		screen.resume();
		waitForDialogToClose();
		// The invoice reflects the edit: 3 x $0.19 = $0.57.
		assertEquals("3 - 4x6 Print: $0.57", rows((TableLayout) confirmation.findViewById(R.id.orderInvoiceTable)).get(0));
		assertOpens(OrderCompletionActivity.class, order(confirmation));
	}

	@Test
	public void j10_aPhotoMarkedShouldCompressArrivesScaledToFitAsJpeg() throws Exception {
		File big = file(Host.addPhoto(3600, 3000));
		CustomerInformationActivity customer = customerInformation(MAPLE, photos(0));
		// Added straight to the upload manager with the compress flag set.
		FileUploadManager.instance().addFile(big.getPath(), (int) big.length(), "Big", true, 0);
		Map<String, byte[]> before = Host.server().uploads();

		assertOpens(OrderCompletionActivity.class, order(confirm(signIn(customer, null))));
		byte[] received = receivedSince(before).get(0);
		assertEquals(0xFFD8, ((received[0] & 0xFF) << 8) | (received[1] & 0xFF)); // a JPEG
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(received));
		// 3600x3000 scaled by 0.4 on both sides gives 1440x1200, which keeps the aspect ratio.
		assertEquals(Arrays.asList(1440, 1200), Arrays.asList(image.getWidth(), image.getHeight()));
	}

	@Test
	public void j12_aRefusedCompletionFailsTheStatusAndRetryCompletesTheOrder() throws Exception {
		OrderConfirmationActivity confirmation = confirmation(photos(1));
		// Only the completion call is refused; the file upload itself succeeds.
		Host.server().refuseNext("SetOrderUploadComplete");

		Intent error = order(confirmation);
		assertOpens(ErrorActivity.class, error);
		// false marks a completion failure, not a file-upload failure.
		assertFalse(error.getBooleanExtra("uploadFailed", true));
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		ExtendedUploadActivity status = Robolectric.buildActivity(ExtendedUploadActivity.class, tap).setup().get();
		// The status screen shows the failure, with its message after the fixed prefix.
		assertTrue(text(status, R.id.uploadLabel).startsWith("Upload Failed! "));

		Robolectric.buildActivity(ErrorActivity.class, error).setup();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertOpens(OrderCompletionActivity.class, uploadEnded());
	}

	@Test
	public void j11_cancelOnTheUploadStatusStopsTheUpload() throws Exception {
		confirmation(photos(2)).findViewById(R.id.verify_order_submit).performClick();
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		// Only created, so the status screen is not started or resumed before Cancel is pressed.
		ExtendedUploadActivity status = Robolectric.buildActivity(ExtendedUploadActivity.class, tap).create().get();

		status.findViewById(R.id.cancelUpload).performClick();
		assertFalse(FileUploadManager.instance().isUploading());
		assertTrue(status.isFinishing());
		// Cancelling removes the notification at once.
		assertNull(notification());
		// About 300 ms of idling and sleeping gives the background task time to post its results;
		// none of them may open a screen or bring the notification back.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(notification());
	}
}
