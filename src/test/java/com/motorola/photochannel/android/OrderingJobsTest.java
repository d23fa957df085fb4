/*
 * Drives each ordering job end to end under Robolectric. Every test starts from the state
 * Steps.start sets up and moves between screens with the statically imported Shopper helpers. The
 * assertions compare what the screens, the notification and the server's record of uploads show
 * with prices, totals and files worked out from the inputs.
 */
package com.motorola.photochannel.android;

import static com.motorola.photochannel.android.Shopper.*;
import static com.motorola.photochannel.android.Steps.press;
import static com.motorola.photochannel.android.Steps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.soap.SessionManager;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.host.Host;

/** One test for each ordering job, J7 to J13, from its start through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobsTest {

	@Before
	public void setUp() throws Exception {
		Steps.start();
	}

	@Test
	public void j7_customerDetailsFromTheDeviceSignInAndOpenPrintQuantities() throws Exception {
		// The device line number, the phone permissions and an account are set before the screen
		// opens, and the fields are expected to be prefilled from them.
		shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("312-555-0100");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf(AccountManager.get(app())).addAccount(new Account("ann@example.org", "com.example"));
		CustomerInformationActivity customer = customerInformation(MAPLE, photos(1));

		assertEquals("312-555-0100", text(customer, R.id.phone));
		assertEquals("ann@example.org", text(customer, R.id.email));
		// The MAPLE retailer has no membership field.
		assertEquals(View.GONE, customer.findViewById(R.id.membershipNumberValue).getVisibility());
		type(customer, R.id.name, "Ann");
		type(customer, R.id.lastname, "Lee");
		type(customer, R.id.phone, newPhone());
		customer.findViewById(R.id.loginSubmitButton).performClick();
		assertTrue(next(customer) instanceof PrintQuantityActivity);
	}

	@Test
	public void j8_printQuantitiesShowEachPhotoAndSubmitOpensTheConfirmation() throws Exception {
		PrintQuantityActivity quantities = signIn(customerInformation(MAPLE, photos(2)), null);

		ListView list = quantities.getListView();
		assertEquals(3, list.getChildCount()); // the header, then a row per photo
		for (int row = 1; row < 3; row++) {
			// Each of the two photos starts at one print, so its row shows $0.19.
			assertEquals("$0.19", text(list.getChildAt(row), R.id.photoQuantityPrice));
			assertNotNull(((ImageView) list.getChildAt(row).findViewById(R.id.photoQuantityImage)).getDrawable());
		}
		assertEquals("$0.19 ea", text(quantities, R.id.priceEach));
		assertEquals("2 Prints ($0.19 ea)", text(quantities, R.id.subtotalQuantity));
		// 2 x $0.19 = $0.38.
		assertEquals("Sub-Total: $0.38", text(quantities, R.id.subtotalPrice));
		assertNotNull(confirm(quantities));
	}

	@Test
	public void j9_confirmationShowsTheServersInvoiceAndSubmitStartsTheUpload() throws Exception {
		OrderConfirmationActivity confirmation = confirmation(photos(2));

		assertEquals("120 W Madison St, Chicago, IL 60602", text(confirmation, R.id.retailerLocationAddress));
		// Tax is 6.25% of $0.38 = $0.02375, shown as $0.02, so the total is $0.38 + $0.02 = $0.40.
		assertEquals(Arrays.asList("1 - 4x6 Print: $0.19", "1 - 4x6 Print: $0.19", "Tax (IL 6.25%): $0.02",
				"Shipping Total: $0.00", "Discount total: $0.00", "Order total: $0.40"),
				rows((TableLayout) confirmation.findViewById(R.id.orderInvoiceTable)));
		confirmation.findViewById(R.id.verify_order_submit).performClick();
		// Submitting starts the upload and finishes the confirmation screen at once; the selected
		// store is also marked as a favorite.
		assertTrue(FileUploadManager.instance().isUploading());
		assertTrue(confirmation.isFinishing());
		AggregatorServiceManager stores = AggregatorServiceManager.instance();
		assertTrue(stores.isStoreFavorite(stores.getSelectedStore()));
		assertOpens(OrderCompletionActivity.class, uploadEnded());
	}

	@Test
	public void j10_everyPhotoReachesTheServerAndTheOrderCompletes() throws Exception {
		ArrayList<Uri> photos = photos(2);
		// A snapshot of the server's uploads, so receivedSince counts only the ones this test
		// sends.
		Map<String, byte[]> before = Host.server().uploads();

		assertOpens(OrderCompletionActivity.class, order(confirmation(photos)));
		List<byte[]> received = receivedSince(before);
		assertEquals(2, received.size());
		// Each received body equals the photo file's bytes, in the order the photos were given.
		for (int i = 0; i < 2; i++)
			assertArrayEquals(Files.readAllBytes(file(photos.get(i)).toPath()), received.get(i));
	}

	@Test
	public void j11_theNotificationShowsProgressAndOpensTheUploadStatusWhileASharedPhotoWaits() throws Exception {
		confirmation(photos(1)).findViewById(R.id.verify_order_submit).performClick();

		Notification uploading = notification();
		assertEquals("Uploading photos...", text(shown(uploading), R.id.uploadMessage));
		// 0%, because nothing has been sent yet when the first notification is posted.
		assertEquals("0%", text(shown(uploading), R.id.uploadPercent));
		assertTrue((uploading.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// J1: a share while the upload runs is asked to wait
		Host.share(photos(1));
		assertEquals("Upload in progress. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The notification's tap intent, used again below to open the status screen after the
		// upload ends.
		Intent tap = shadowOf(uploading.contentIntent).getSavedIntent();
		assertOpens(ExtendedUploadActivity.class, tap);
		assertOpens(OrderCompletionActivity.class, uploadEnded());
		View done = shown(notification());
		// After the end, the entry shows 100% and a full bar.
		assertEquals("100%", text(done, R.id.uploadPercent));
		assertEquals(100, ((ProgressBar) done.findViewById(R.id.uploadProgressBar)).getProgress());

		// Opened only after the upload ended, the status screen still reports it as done and hides
		// Cancel.
		ExtendedUploadActivity status = Robolectric.buildActivity(ExtendedUploadActivity.class, tap).setup().get();
		assertEquals("Upload Done.", text(status, R.id.uploadLabel));
		assertEquals(View.GONE, status.findViewById(R.id.cancelUpload).getVisibility());
	}

	@Test
	public void j12_afterARefusedUploadCancelClosesAndRetryCompletesTheOrder() throws Exception {
		OrderConfirmationActivity confirmation = confirmation(photos(2));
		Map<String, byte[]> before = Host.server().uploads();
		// Only the next upload request is refused, so the retry below succeeds.
		Host.server().refuseNext("upload");

		Intent error = order(confirmation);
		assertOpens(ErrorActivity.class, error);
		// The failure came from sending a file, not from completing the order.
		assertTrue(error.getBooleanExtra("uploadFailed", false));
		ErrorActivity closed = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
		// The negative button closes the error screen and leaves no upload running.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(closed.isFinishing());
		assertFalse(FileUploadManager.instance().isUploading());

		// A second error screen from the same intent, this time to retry.
		ErrorActivity retry = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
		assertEquals("We could not complete your request.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(retry.isFinishing());
		assertOpens(OrderCompletionActivity.class, uploadEnded());
		// Exactly two photos end up recorded on the server across the refused run and the retry.
		assertEquals(2, receivedSince(before).size());
	}

	@Test
	public void j13_theReceiptShowsTheOrderAndDoneOrMoreSignOut() throws Exception {
		OrderConfirmationActivity confirmation = confirmation(photos(1));
		List<String> invoice = rows((TableLayout) confirmation.findViewById(R.id.orderInvoiceTable));
		String orderId = SessionManager.instance().getOrderId();
		// The format the receipt is expected to use for the promised time.
		SimpleDateFormat shown = new SimpleDateFormat("EEEE, MMMMM d yyyy 'at' hh:mm aa");
		String earliest = shown.format(new Date(System.currentTimeMillis() + 3600000)); // Maple Photo promises in an hour
		Intent completed = order(confirmation);
		// Computed again after the order, so that if the minute changes while the order runs, the
		// promise still matches one of the two bounds.
		String latest = shown.format(new Date(System.currentTimeMillis() + 3600000));

		OrderCompletionActivity receipt = Robolectric.buildActivity(OrderCompletionActivity.class, completed).setup().get();
		assertEquals(orderId, text(receipt, R.id.orderCompletionNumber));
		String promised = text(receipt, R.id.orderCompletionDate);
		assertTrue(promised, promised.equals(earliest) || promised.equals(latest));
		assertEquals("Maple Photo", text(receipt, R.id.retailerName));
		assertEquals("120 W Madison St, Chicago, IL 60602", text(receipt, R.id.retailerLocationAddress));
		assertEquals("312-555-0118", text(receipt, R.id.retailerLocationPhone));
		// The receipt lists the same invoice rows as the confirmation did.
		assertEquals(invoice, rows((TableLayout) receipt.findViewById(R.id.orderCompleteInvoiceTable)));
		receipt.findViewById(R.id.orderCompleteClose).performClick();
		assertTrue(receipt.isFinishing());
		// Close finishes the receipt and signs the user out.
		assertFalse(SessionManager.instance().isLogged());

		// A second receipt from the same intent, to test More.
		OrderCompletionActivity more = Robolectric.buildActivity(OrderCompletionActivity.class, completed).setup().get();
		more.findViewById(R.id.orderCompleteMore).performClick();
		// More opens the system gallery picker and also signs the user out.
		assertEquals("com.android.camera.GalleryPicker", shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertTrue(more.isFinishing());
		assertFalse(SessionManager.instance().isLogged());
	}
}
