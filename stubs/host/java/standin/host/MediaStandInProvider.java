/*
 * Stand-in for the device's media store (authority "media"), for runs and tests only: as much of it
 * as the app uses. It answers an image row by its Uri (_id, _data, _size), thumbnail rows by the
 * selection "image_id=N" the app sends, and opens thumbnail and image files. Runs and tests
 * register it with Robolectric.setupContentProvider and give it image files they make. It answers
 * a typed open ("image/*") with null, so image views read the file as a plain stream: Robolectric's
 * image decoder on SDK 35 cannot decode from a file descriptor.
 */
package standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStandInProvider extends ContentProvider {

	private static final Pattern IMAGE_ID = Pattern.compile("image_id\\s*=\\s*(\\d+)");

	/** Image i has id i + 1 and its thumbnail id 1000 + i + 1. Kept for the whole process. */
	private static final List<File[]> images = new ArrayList<File[]>();

	/** Adds an image and its thumbnail file; answers the image's content Uri. */
	public static synchronized Uri addImage(File image, File thumbnail) {
		images.add(new File[] { image, thumbnail });
		return Uri.parse("content://media/external/images/media/" + images.size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Only the fixed columns below come back, whatever projection, selectionArgs or sortOrder are
	 * passed. This differs from Android's media provider, which honours the projection.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 3 || !segments.get(1).equals("images"))
			return null;
		boolean thumbnails = segments.get(2).equals("thumbnails");
		int id = -1;
		if (segments.size() > 3) {
			id = Integer.parseInt(segments.get(3));
		} else if (thumbnails && selection != null) {
			Matcher m = IMAGE_ID.matcher(selection);
			if (m.find())
				id = Integer.parseInt(m.group(1));
		}
		MatrixCursor c = thumbnails ? new MatrixCursor(new String[] { "_id", "image_id", "_data" })
				: new MatrixCursor(new String[] { "_id", "_data", "_size" });
		if (thumbnails && segments.size() > 3)
			id -= 1000;
		if (id >= 1 && id <= images.size()) {
			File[] files = images.get(id - 1);
			if (thumbnails)
				c.addRow(new Object[] { 1000 + id, id, files[1].getAbsolutePath() });
			else
				c.addRow(new Object[] { id, files[0].getAbsolutePath(), files[0].length() });
		}
		return c;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		boolean thumbnails = segments.get(2).equals("thumbnails");
		int id = Integer.parseInt(segments.get(3)) - (thumbnails ? 1000 : 0);
		if (id < 1 || id > images.size())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(images.get(id - 1)[thumbnails ? 1 : 0], ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		return "*/*".equals(mimeTypeFilter) ? super.openTypedAssetFile(uri, mimeTypeFilter, opts) : null;
	}

	/**
	 * Every Uri gives "image/jpeg" here, collections and thumbnails included. Android's media
	 * provider gives a directory type for a collection Uri.
	 */
	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	/**
	 * Inserting throws here, unlike in Android's media provider, which accepts new rows in its
	 * image collections.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
