/*
 * Shared singleton that gathers picked images into a FileUploadTask and drives the cart web calls
 * for them. Files are added by content Uri or by path, creating the task on demand.
 * InitMediaUploadBatch, AddFilesToCart and EmptyCart each save the receiver and a state code, then
 * call WebServiceManager with the session and user ids from SessionManager, and their replies come
 * back through onResultReceived. The upload itself, retries and progress reporting are delegated
 * to the task, and finishCurrentTask drops it so the next add starts fresh. Only one call can be
 * pending at a time, because each call overwrites the receiver and the state.
 */
package com.motorola.photochannel.android.soap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

import java.util.Collection;
import java.util.Vector;

public class FileUploadManager implements ResultReceiver {

    private FileUploadTask uploadTask = null;
    
    /**
     * Request codes kept in currentState so onResultReceived knows which reply arrived.
     */
    private static final int EMPTY_CART         = 0;
    private static final int INIT_MEDIA_UPLOAD  = 1;
    private static final int ADD_ITEMS_TO_CART  = 2;

	public static final int MAX_IMAGE_WIDTH     = 1800;
	public static final int MAX_IMAGE_HEIGHT    = 1200;

    private int currentState;
    
    private ResultReceiver globalReceiver;
    private WebServiceManager webServiceManager;
    private SessionManager sessionManager;
    
    private static FileUploadManager instance = new FileUploadManager();
    
	private FileUploadManager()
	{
	    webServiceManager = WebServiceManager.instance();
	    sessionManager = SessionManager.instance();
	}
	public static FileUploadManager instance() {
        return instance;
    }

    /**
     * Replaces any current task, discarding its files. If construction throws, the failure is
     * logged and the old task stays.
     */
    public void startNewTask() {
        try {
            uploadTask = new FileUploadTask();
        } catch (Exception ex) {
            Log.d("FileUploadManager", "getSessionId failed! " + ex.getMessage());
        }
    }
    
    public void finishCurrentTask() {
        uploadTask = null;
    }

	/**
	 * Reads the image's path, size and id from the content resolver, then looks up its thumbnail
	 * by image_id in the external thumbnails table before delegating. The Uri must resolve to a
	 * row with those columns. A missing thumbnail row makes the cursor read throw, after finally
	 * has closed the cursor.
	 */
	public void addFile (Uri filePath, Context context) throws Exception{

	    Cursor cursor = context.getContentResolver().query(filePath, null, null, null, null);
        cursor.moveToFirst();
        
        int dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        String absoluteFilePath = cursor.getString(dataIdx);
        
        int sizeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int size = cursor.getInt(sizeIdx);
        
        int idIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        int imageId = cursor.getInt(idIdx);
        
        cursor.close();
        
        cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
                null, "image_id=" + imageId, null, null);
        
        int thumbId;
        try {
            cursor.moveToFirst();
            int thumbColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            thumbId = cursor.getInt(thumbColumnIdx);
        } finally {
            cursor.close();
        }
        
        addFile(absoluteFilePath, size, "Smoke", false, thumbId);
    }
    
    /**
     * Creates the task lazily, so files can be added without calling startNewTask first.
     */
    public void addFile(String localPath, int fileSize, String mediaName, boolean shouldCompress, int thumbId) throws Exception {
        
        if (uploadTask == null) {
            uploadTask = new FileUploadTask();
        }

        FileInfo fi = new FileInfo(localPath, fileSize, mediaName, shouldCompress, thumbId);

        uploadTask.addFile(fi);

	};

    /**
     * The reply is passed to the task before being forwarded, so the task must still be the one
     * whose files were sent.
     */
    public void InitMediaUploadBatch (ResultReceiver receiver) throws Exception {
        globalReceiver = receiver;
        currentState = INIT_MEDIA_UPLOAD;
        webServiceManager.InitMediaBatchUpload(this, sessionManager.getSessionId(), sessionManager.getUserId(), uploadTask);
	};

    public void AddFilesToCart(ResultReceiver receiver) throws Exception {
        globalReceiver = receiver;
        currentState = ADD_ITEMS_TO_CART;
        webServiceManager.AddCartItems(this, sessionManager.getSessionId(), sessionManager.getUserId(), uploadTask);
    }

    /**
     * Passes no receiver and sets no state, so its result does not go through onResultReceived.
     */
    public void GetCartItems() throws Exception{
        webServiceManager.GetCartItems(sessionManager.getSessionId(), sessionManager.getUserId());
    }

    public void EmptyCart(ResultReceiver receiver) throws Exception {
        globalReceiver = receiver;
        currentState = EMPTY_CART;
        webServiceManager.EmptyCart(this, sessionManager.getSessionId(), sessionManager.getUserId());
    }
    
    /**
     * Returns false when no task exists.
     */
    public boolean isUploading()
    {
    	return uploadTask == null ? false : uploadTask.isUploading();
    }
    
    /**
     * Gives the context to the task before starting; does nothing when there is no task.
     */
    public void startUpload(Context context) throws Exception
    {
    	if(uploadTask != null)
    	{
    		uploadTask.setContext(context);
    		uploadTask.startUpload();
    	}
    }
    
    public void retryUpload()
    {
    	Log.d("FileUploadManager", "Retrying upload.");
    	if(uploadTask != null)
    	{
    		uploadTask.retryUpload();
    	}
    }

    public void retryCompletingOrder()
    {
    	Log.d("FileUploadManager", "Retrying completion of order.");
    	if(uploadTask != null)
    	{
    		uploadTask.retryCompletingOrder();
    	}
    }

    public void cancelUpload()
    {
    	Log.d("FileUploadManager", "Cancel upload.");
    	if(uploadTask != null)
    		uploadTask.cancelUpload();
    }
    public void registerForProgressNotification(ProgressReceiver p)
    {
    	if(uploadTask != null)
    		uploadTask.registerForProgressNotification(p);
    }
    /**
     * Returns an empty Vector instead of null when no task exists.
     */
    public Collection<FileInfo> getFiles()
    {
    	return uploadTask == null ? new Vector<FileInfo>() : uploadTask.getFiles();
    }
    
    /**
     * Requires an existing task.
     */
    public void removeFileInfo(FileInfo fi)
    {
    	uploadTask.removeFileInfo(fi);
    }
    
    /**
     * Total copies across all files; for example, quantities 1, 2 and 3 give 6. Returns 0 without
     * a task.
     */
    public int getAllFilesQuantities()
    {
    	int q = 0;
    	
    	if(uploadTask != null)
    	{
	    	for(FileInfo f: uploadTask.getFiles())
	    	{
	    		q += f.getQuantity();
	    	}
	    	return q;
    	}
    	else
    		return 0;
    }
	/**
	 * For a batch-init reply, the task records the server's upload data first, and an exception in
	 * that step is forwarded in place of the result. Cart replies pass straight through to the
	 * saved receiver.
	 */
	@Override
	public void onResultReceived(Object result) {
		try {
			switch(currentState)
			{
			case INIT_MEDIA_UPLOAD:
				uploadTask.processInitMediaUploadBatchResult((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
	        case ADD_ITEMS_TO_CART:
	        case EMPTY_CART:
	            globalReceiver.onResultReceived(result);	            
	            break;
			}
		}
		catch (Exception ex) {
	    	globalReceiver.onResultReceived(ex);
		}
	}
}
