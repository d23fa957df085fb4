/*
 * Checks how IntentToPrintConfirmationActivity turns a share intent into queued uploads. Each
 * known photo URI becomes a FileInfo in FileUploadManager's list, and then StoreListActivity is
 * started and the share screen finishes. Host.addPhoto registers real images with the media store,
 * so each queued file and its thumbnail id can be checked against it.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.motorola.photochannel.android.soap.FileInfo;
import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.ui.IntentToPrintConfirmationActivity;
import com.motorola.photochannel.android.ui.StoreListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

/** J1: photos shared from the gallery are queued and the store choice opens. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void start() throws Exception {
		Steps.start();
	}

	@Test
	public void aSharedPhotoIsQueuedWithItsFileAndThumbnailAndTheStoreListOpens() throws Exception {
		Uri photo = Host.addPhoto(800, 600);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
		IntentToPrintConfirmationActivity share = Robolectric
				.buildActivity(IntentToPrintConfirmationActivity.class, send).setup().get();

		// The queue is copied into an ArrayList so its entries can be read by index, in the order
		// getFiles() iterates them.
		List<FileInfo> queued = new ArrayList<FileInfo>(FileUploadManager.instance().getFiles());
		assertEquals(1, queued.size());
		assertQueued(photo, queued.get(0));
		assertEquals(StoreListActivity.class.getName(), Steps.startedActivity(share));
		assertTrue(share.isFinishing());
	}

	@Test
	public void aUriTheMediaStoreDoesNotKnowIsSkippedAndTheOthersAreQueued() throws Exception {
		ArrayList<Uri> photos = new ArrayList<Uri>();
		photos.add(Host.addPhoto(640, 480));
		// The media store was never given this id, so the test expects it dropped, with the two
		// real photos queued at indexes 0 and 1 in their shared order.
		photos.add(Uri.parse("content://media/external/images/media/999999"));
		photos.add(Host.addPhoto(480, 640));
		Intent print = new Intent(IntentToPrintConfirmationActivity.MULTIPLE_PRINT)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
		IntentToPrintConfirmationActivity share = Robolectric
				.buildActivity(IntentToPrintConfirmationActivity.class, print).setup().get();

		List<FileInfo> queued = new ArrayList<FileInfo>(FileUploadManager.instance().getFiles());
		assertEquals(2, queued.size());
		assertQueued(photos.get(0), queued.get(0));
		assertQueued(photos.get(2), queued.get(1));
		assertEquals(StoreListActivity.class.getName(), Steps.startedActivity(share));
	}

	/** The media stand-in gives image n the thumbnail id 1000 + n. */
	private static void assertQueued(Uri photo, FileInfo file) {
		// The queued path must name an existing file whose length equals the recorded size, so
		// either a wrong path or a stale size fails here.
		File image = new File(file.getLocalPath());
		assertTrue(image.isFile());
		assertEquals(image.length(), file.getFileSize());
		// For example, a photo URI ending in 7 must carry thumbnail id 1007.
		assertEquals(1000 + Integer.parseInt(photo.getLastPathSegment()), file.getThumbId());
	}
}
