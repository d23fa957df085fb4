/*
 * Holds the files of one print order and drives their upload. getUploadFiles builds the batch
 * request, processInitMediaUploadBatchResult writes the server's IDs and URLs back into the same
 * FileInfo objects by position, and getCartLines then reads those media IDs. startUpload runs
 * UploadTask on a pool thread, which POSTs each file in turn and advances sentCount. Progress and
 * the outcome come back on the main thread to update one status-bar entry and the registered
 * receivers. After the last file, SetOrderComplete and then GetOrderPromiseTime are awaited
 * through onResultReceived; a failure opens the error screen, and a retry resumes from sentCount
 * or from the completion step.
 */
package com.motorola.photochannel.android.soap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.ksoap2.SoapObject;
import com.motorola.photochannel.android.ui.ErrorActivity;
import com.motorola.photochannel.android.ui.ExtendedUploadActivity;
import com.motorola.photochannel.android.ui.OrderCompletionActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * The files of one order: the upload batch and cart requests built from them, and the upload of
 * their bytes in the background, followed by the completion of the order.
 */
public class FileUploadTask implements ResultReceiver {

	private static final String CHANNEL_ID = "upload";
	/**
	 * One status-bar entry serves the whole upload: every notifyProgress call posts under this ID
	 * and replaces the previous content, and cancelUpload removes it by the same ID.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Read and write granularity in bytes; it also sets how often progress can change, since one
	 * percent value is computed per chunk written.
	 */
	private static final int CHUNK_SIZE = 16 * 1024;

	// What the last upload ended with, replayed to receivers that register later.
	private static final int RUNNING = 0;
	private static final int DONE = 1;
	private static final int FAILED = 2;

	/**
	 * Order matters: index i matches the i-th UploadFile of the batch answer and is the i-th file
	 * POSTed.
	 */
	private Vector<FileInfo> files = new Vector<FileInfo>();
	/**
	 * Receivers are only ever added in this class; each callback loop iterates a copy, so a
	 * receiver that changes the list during its callback does not disturb the loop.
	 */
	private Vector<ProgressReceiver> receivers = new Vector<ProgressReceiver>();
	private Context context;
	private UploadTask task;
	/**
	 * uploading keeps a second run from starting; cancelled makes callbacks already queued on the
	 * main thread return without effect.
	 */
	private volatile boolean uploading = false;
	private volatile boolean cancelled = false;
	/**
	 * Files are sent in order, so this many from the start are on the server; a retry goes on
	 * from here.
	 */
	private volatile int sentCount = 0;
	private int state = RUNNING;
	private String failureMessage;
	/**
	 * Which SessionManager call the next onResultReceived answers: ORDER_COMPLETE first, then
	 * GET_ORDER_PROMISE_TIME.
	 */
	private int currentState;

	public void addFile(FileInfo fi)
	{
		files.add(fi);
	}

	public Vector<FileInfo> getFiles()
	{
		return files;
	}

	public void removeFileInfo(FileInfo fi)
	{
		files.remove(fi);
	}

	/**
	 * The uploadFiles of InitMediaUploadBatch: an UploadFile (fileName, fileSize) per file.
	 */
	public SoapObject getUploadFiles()
	{
		SoapObject uploadFiles = new SoapObject("", "uploadFiles");
		for (FileInfo f : files) {
			SoapObject u = new SoapObject("", "UploadFile");
			u.addProperty("fileName", f.getMediaName());
			u.addProperty("fileSize", "" + f.getFileSize());
			uploadFiles.addProperty("UploadFile", u);
		}
		return uploadFiles;
	}

	/**
	 * Takes the whole InitMediaUploadBatch answer; its uploadFiles hold an UploadFile per file, in
	 * the order they were sent.
	 */
	public void processInitMediaUploadBatchResult(SoapObject result) throws Exception
	{
		// Children are matched to files by position, so adding or removing files between the
		// request and this call pairs IDs with the wrong files.
		SoapObject uploadFiles = (SoapObject) result.getProperty("uploadFiles");
		for (int i = 0; i < files.size(); i++) {
			SoapObject u = (SoapObject) uploadFiles.getProperty(i);
			FileInfo f = files.get(i);
			f.setFileId(u.getProperty("uploadFileID").toString());
			f.setMediaId(u.getProperty("mediaID").toString());
			f.setUploadURL(u.getProperty("uploadURL").toString());
		}
		// A new batch brings new upload URLs, so every file is sent again from the first.
		sentCount = 0;
	}

	/**
	 * The cartLines of AddCartItems: a CartLine (mediaID, productID, quantity) per file.
	 */
	public SoapObject getCartLines()
	{
		SoapObject cartLines = new SoapObject("", "cartLines");
		for (FileInfo f : files) {
			SoapObject c = new SoapObject("", "CartLine");
			// mediaID is only known after processInitMediaUploadBatchResult, so this must be built
			// after that call.
			c.addProperty("mediaID", f.getMediaId());
			c.addProperty("productID", AggregatorServiceManager.PRODUCT_4X6);
			c.addProperty("quantity", "" + f.getQuantity());
			cartLines.addProperty("CartLine", c);
		}
		return cartLines;
	}

	/**
	 * Must be called before startUpload or retryCompletingOrder, since the notification and
	 * activity code read context.
	 */
	public void setContext(Context ctx)
	{
		// The activity that starts the upload finishes at once, so the application is kept.
		context = ctx.getApplicationContext();
	}

	public boolean isUploading()
	{
		return uploading;
	}

	/**
	 * Late receivers, such as the screen opened from the notification, hear how the upload ended.
	 */
	public void registerForProgressNotification(ProgressReceiver p)
	{
		// A receiver registered twice is kept once, but it still hears the replay on each call.
		if (!receivers.contains(p))
			receivers.add(p);
		if (state == DONE)
			p.onProgressDone();
		else if (state == FAILED)
			p.onProgressFailed(failureMessage);
	}

	/**
	 * Sends the files not sent yet, then completes the order. Call on the main thread.
	 */
	public void startUpload()
	{
		// A call while a run is active is ignored, so only one UploadTask sends at a time.
		if (uploading)
			return;
		uploading = true;
		cancelled = false;
		state = RUNNING;
		createChannel();
		// Shows the resume point at once: with 4 files and 2 already sent, a retry starts at 50%.
		notifyProgress("Uploading photos...", percent(sentCount, 0), true);
		task = new UploadTask();
		// THREAD_POOL_EXECUTOR lets the task start without queuing behind other AsyncTasks on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void retryUpload()
	{
		// sentCount is not reset here, so only the files the server has not yet accepted are sent
		// again.
		startUpload();
	}

	public void retryCompletingOrder()
	{
		if (uploading)
			return;
		uploading = true;
		cancelled = false;
		state = RUNNING;
		// Skips the file loop and goes straight to SetOrderComplete, for a failure that happened
		// after every file arrived.
		completeOrder();
	}

	public void cancelUpload()
	{
		// cancelled is set first so that progress and result callbacks already posted do nothing;
		// a cancelled AsyncTask does not receive onPostExecute.
		cancelled = true;
		uploading = false;
		if (task != null)
			task.cancel(true);
		if (context != null)
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	private int percent(int filesDone, float partOfNext)
	{
		// Whole files done plus the fraction of the current one, over the file count: with 2
		// files, 1 done and half of the second written, this gives 100 * 1.5 / 2 = 75. An empty
		// list counts as complete.
		return files.isEmpty() ? 100 : (int) (100 * (filesDone + partOfNext) / files.size());
	}

	private void createChannel()
	{
		// Channels exist only from Android O on; creating the same channel ID again on a later
		// start keeps the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Photo upload", NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	/**
	 * The status bar entry: icon, message, percent and bar; a tap opens the upload screen.
	 */
	private void notifyProgress(String message, int percent, boolean ongoing)
	{
		// ongoing selects the upload icon, keeps the entry from being swiped away and turns off
		// auto-cancel; the final states pass false, so a tap dismisses the entry.
		int icon = ongoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);
		views.setImageViewResource(R.id.uploadIcon, icon);
		views.setTextViewText(R.id.uploadMessage, message);
		views.setTextViewText(R.id.uploadPercent, percent + "%");
		views.setProgressBar(R.id.uploadProgressBar, 100, percent, false);

		Intent intent = new Intent(context, ExtendedUploadActivity.class);
		// Newer Android releases require a mutability flag on a PendingIntent; FLAG_UPDATE_CURRENT
		// keeps one PendingIntent across the updates.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		// setOnlyAlertOnce keeps the many progress updates from alerting again.
		b.setSmallIcon(icon).setContent(views).setContentIntent(pi)
				.setOngoing(ongoing).setAutoCancel(!ongoing).setOnlyAlertOnce(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, b.build());
	}

	private void startActivity(Class<?> activity, Boolean uploadFailed)
	{
		Intent i = new Intent(context, activity);
		// The context is the application rather than an activity, so a new task is required to
		// start an activity from it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// null leaves the extra out; ErrorActivity gets true for a failed file upload and false
		// for a failed completion.
		if (uploadFailed != null)
			i.putExtra("uploadFailed", uploadFailed.booleanValue());
		context.startActivity(i);
	}

	private void fail(String message, boolean uploadFailed)
	{
		uploading = false;
		state = FAILED;
		failureMessage = message;
		// The bar keeps the percent of fully sent files, so a partly sent file does not count.
		notifyProgress(uploadFailed ? "Upload failed" : "Completing order failed", percent(sentCount, 0), false);
		for (ProgressReceiver p : new Vector<ProgressReceiver>(receivers))
			p.onProgressFailed(message);
		startActivity(ErrorActivity.class, uploadFailed);
	}

	private void completeOrder()
	{
		// Shown at 100% because every file is on the server by this point.
		notifyProgress("Completing order...", 100, true);
		currentState = SessionManager.ORDER_COMPLETE;
		SessionManager.instance().SetOrderComplete(this);
	}

	/**
	 * The answers of SetOrderComplete and then GetOrderPromiseTime.
	 */
	public void onResultReceived(Object result)
	{
		// Answers that arrive after cancelUpload are dropped, including one that would report
		// success.
		if (cancelled)
			return;
		// A failure arrives as an Exception result; false marks it as a completion failure, not an
		// upload failure.
		if (result instanceof Exception) {
			Log.e("FileUploadTask", "Completing the order failed", (Exception) result);
			fail(((Exception) result).getMessage(), false);
		} else if (currentState == SessionManager.ORDER_COMPLETE) {
			currentState = SessionManager.GET_ORDER_PROMISE_TIME;
			SessionManager.instance().GetOrderPromiseTime(this);
		} else {
			// Reached only when the GET_ORDER_PROMISE_TIME answer arrives; the completion screen
			// opens before receivers hear onProgressDone.
			uploading = false;
			state = DONE;
			notifyProgress("Upload complete", 100, false);
			startActivity(OrderCompletionActivity.class, null);
			for (ProgressReceiver p : new Vector<ProgressReceiver>(receivers))
				p.onProgressDone();
		}
	}

	/**
	 * The bytes to send: as read, or scaled to fit the largest print size and re-encoded as JPEG.
	 */
	private byte[] readFile(FileInfo f) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (f.shouldCompress()) {
			Bitmap bitmap = BitmapFactory.decodeFile(f.getLocalPath());
			if (bitmap == null)
				throw new IOException("Cannot read " + f.getLocalPath());
			// Taking the smaller ratio keeps the aspect ratio, and the min with 1 never enlarges:
			// a 3000x2000 photo with limits of 1500x1500 gets scale 0.5 and becomes 1500x1000.
			float scale = Math.min(1f, Math.min((float) FileUploadManager.MAX_IMAGE_WIDTH / bitmap.getWidth(),
					(float) FileUploadManager.MAX_IMAGE_HEIGHT / bitmap.getHeight()));
			if (scale < 1f)
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
			// Re-encoded at quality 90 even when no scaling was needed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		} else {
			InputStream in = new FileInputStream(f.getLocalPath());
			try {
				byte[] buffer = new byte[CHUNK_SIZE];
				// read returns -1 at the end of the file, which ends the loop.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Sends the files from sentCount on, one POST each; gives the first failure, or null.
	 */
	private class UploadTask extends AsyncTask<Void, Integer, Exception>
	{
		@Override
		protected Exception doInBackground(Void... params)
		{
			// The last percent published, so each value is sent to the main thread only once.
			int lastPercent = -1;
			try {
				// Starts at sentCount, so a retry skips files the server already accepted;
				// isCancelled also ends the loop between files.
				while (sentCount < files.size() && !isCancelled()) {
					FileInfo f = files.get(sentCount);
					// The whole file is held in memory so that its final length is known for
					// setFixedLengthStreamingMode.
					byte[] data = readFile(f);
					HttpURLConnection connection = (HttpURLConnection) new URL(f.getUploadURL()).openConnection();
					try {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "image/jpeg");
						// A fixed length sends a Content-Length header and streams the body
						// instead of buffering it inside the connection.
						connection.setFixedLengthStreamingMode(data.length);
						OutputStream out = connection.getOutputStream();
						for (int off = 0; off < data.length && !isCancelled(); off += CHUNK_SIZE) {
							out.write(data, off, Math.min(CHUNK_SIZE, data.length - off));
							// Computed before the chunk counts. A 40000-byte first file of two
							// publishes 0, 20 and 40 (at off 0, 16384 and 32768), and the bar
							// reaches 50 only when the next file starts.
							int p = percent(sentCount, (float) off / data.length);
							if (p != lastPercent)
								publishProgress(lastPercent = p);
						}
						// A cancel partway through a file leaves that file uncounted and returns
						// no error, so no failure is reported.
						if (isCancelled())
							return null;
						out.close();
						int code = connection.getResponseCode();
						if (code != HttpURLConnection.HTTP_OK)
							throw new IOException("Server answered " + code + " for " + f.getMediaName());
					} finally {
						connection.disconnect();
					}
					// Counted only after the server accepted the whole file.
					sentCount++;
				}
			} catch (Exception e) {
				Log.e("FileUploadTask", "Upload failed", e);
				// Returned instead of thrown, so onPostExecute reports it on the main thread.
				return e;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Without this check, a progress value queued before cancelUpload would repost the
			// removed notification.
			if (cancelled)
				return;
			notifyProgress("Uploading photos...", values[0], true);
			for (ProgressReceiver p : new Vector<ProgressReceiver>(receivers))
				p.onProgressChanged(values[0]);
		}

		@Override
		protected void onPostExecute(Exception error)
		{
			if (cancelled)
				return;
			// true marks a file-upload failure for ErrorActivity; success moves on to the order
			// completion step.
			if (error != null)
				fail(error.getMessage(), true);
			else
				completeOrder();
		}
	}
}
