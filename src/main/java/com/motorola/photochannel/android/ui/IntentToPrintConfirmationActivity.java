/*
 * Receives print or share intents that carry one or several image URIs and queues each image with
 * the FileUploadManager singleton. onCreate first refuses to start while an upload is running,
 * showing a blocking dialog instead. Otherwise it starts a new upload task before adding any file,
 * then clears the aggregator search and login state. It then opens either the restored favorite
 * store's detail screen or the store list, finishing itself in both cases. onActivityResult can
 * add one more picked image through the same addFileForPrint path.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.FileUploadManager;

import java.util.ArrayList;

public class IntentToPrintConfirmationActivity extends Activity {
    /**
     * Action for printing one image; its extras carry a single Uri under Intent.EXTRA_STREAM.
     */
    public final static String SINGLE_PRINT = "com.motorola.android.intent.action.PRINT";
    /**
     * Action for several images; handled like ACTION_SEND_MULTIPLE, where EXTRA_STREAM holds an
     * ArrayList of Uri parcelables.
     */
    public final static String MULTIPLE_PRINT = "com.motorola.android.intent.action.PRINT_MULTIPLE";
    
    /**
     * Request code that onActivityResult checks before accepting an extra image picked by another
     * activity.
     */
    private static final int PICK_ANOTHER_PHOTO = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // While an upload is in progress nothing is queued and no store screen opens; the dialog's
        // button finishes the activity.
        if (FileUploadManager.instance().isUploading())
        {
            showWarningDialog();
        }
        else
        {
            final Intent intent = getIntent();
            final String action = intent.getAction();
                                                
            // The new task is started before any file is added, so the images queued below join it
            // rather than an earlier task.
            FileUploadManager.instance().startNewTask();
            
            if(action.equals(IntentToPrintConfirmationActivity.SINGLE_PRINT))
            {
                final Bundle iextras = this.getIntent().getExtras();

                // With no extras nothing is queued: the activity closes, skipping the reset,
                // logout and store navigation below.
                if(iextras == null) {
                    finish();
                    return;
                }

                final Uri uri = (Uri) iextras.get(Intent.EXTRA_STREAM);

                try
                {
                    // A failure to add is only logged, so the flow still goes on to store
                    // selection with whatever was queued.
                    addFileForPrint(uri);
                }
                catch(final Exception e)
                {
                    Log.e("IntentToPrint", "", e);
                }
            }
            else if(action.equals(IntentToPrintConfirmationActivity.MULTIPLE_PRINT)
                    || action.equals(Intent.ACTION_SEND_MULTIPLE))
            {
                final Bundle iextras = this.getIntent().getExtras();

                if(iextras == null) {
                    finish();
                    return;
                }

                final ArrayList<Parcelable> parcelableArrayListExtra = (ArrayList<Parcelable>) iextras.get(Intent.EXTRA_STREAM);

                // Each Uri is added on its own; a failing image is logged and the remaining ones
                // are still queued.
                for (final Parcelable p : parcelableArrayListExtra) {
                    final Uri uri = (Uri) p;
                    try
                    {
                        addFileForPrint(uri);
                    }
                    catch(final Exception e)
                    {
                        Log.e("IntentToPrint", "", e);
                    }
                }
            }
            else
            {
                // Any other action is handled like SINGLE_PRINT, reading one Uri from
                // EXTRA_STREAM.
                final Bundle iextras = this.getIntent().getExtras();

                if(iextras == null) {
                    finish();
                    return;
                }

                final Uri uri = (Uri) iextras.get(Intent.EXTRA_STREAM);

                try
                {
                    addFileForPrint(uri);
                }
                catch(final Exception e)
                {
                    Log.e("IntentToPrint", "", e);
                }
            }
        
            // Search results and the aggregator session are cleared before a store is chosen for
            // the new order.
            AggregatorServiceManager.instance().resetSearch();
            AggregatorServiceManager.instance().logout();
            
            // When restoreFavoriteStore reports true, a saved favorite was restored, so the user
            // skips the list and goes straight to that store's details.
            if (AggregatorServiceManager.instance().restoreFavoriteStore(this)) {            
            	final Intent intentStore = new Intent(this, StoreDetailAndSelectionActivity.class);
            	this.startActivity(intentStore);
            	finish();
            }
            else { 

            final Intent intentStore = new Intent(this, StoreListActivity.class);
            this.startActivity(intentStore);
            finish();
    	}
        }        
    }

    /**
     * The dialog cannot be cancelled, so the Ok button is the only way out, and it finishes the
     * activity without starting a task.
     */
    private void showWarningDialog() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Upload in progress. Please try again later.")
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					finish();
					dialog.cancel();
				}
		       });
		final AlertDialog uploadInProgressAlert = builder.create();
		uploadInProgressAlert.setTitle("Error");
		uploadInProgressAlert.show();
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only a successful result for PICK_ANOTHER_PHOTO adds a file; the picked image's Uri is
        // the result intent's data.
        if (requestCode == PICK_ANOTHER_PHOTO && resultCode == RESULT_OK) {
            final Uri imageUri = intent.getData();               
             try{
                addFileForPrint(imageUri);
             }
             catch(final Exception e){
                 Log.d("IntentToPrint", e.getMessage());
             }
        }        
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Every entry point queues images through this one call, which passes the application context
     * rather than the activity.
     */
    private void addFileForPrint(final Uri imageUri) throws Exception
    {
        FileUploadManager.instance().addFile(imageUri, getApplicationContext());
    }

}
