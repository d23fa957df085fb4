/*
 * Shows an error dialog as soon as the screen opens. One choice asks FileUploadManager to retry
 * either the upload or the order completion, depending on the "uploadFailed" extra. Either choice
 * closes the screen.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

public class ErrorActivity extends Activity{
    private AlertDialog alert;
    private boolean retryUpload;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);
        Bundle extras = getIntent().getExtras(); 
        if(extras != null){
        	// Without extras, retryUpload stays false, so a retry calls retryCompletingOrder.
        	retryUpload = extras.getBoolean("uploadFailed");
        	Log.d("ErrorActivity",""+retryUpload);
        }
        createRetryDialog();
        alert.show();
    }
    
    private void createRetryDialog() {
    	// The first listener passed retries and then closes the screen. The second cancels the
    	// dialog and closes the screen without retrying.
    	alert= new ErrorDialog(this,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
						if(retryUpload){
							FileUploadManager.instance().retryUpload();
						}else{
							FileUploadManager.instance().retryCompletingOrder();
						}
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
						dialog.cancel();
						finish();
					}
				});
    }
    /**
     * Adds the About item. It always returns true, so the menu is always shown; onMenuItemSelected
     * opens LegalNoticeActivity for that item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Boolean rc = false;
        MenuItem item;
        
        item = menu.add(0, LegalNoticeActivity.LEGAL_NOTICE_ID, 0, R.string.about);
        item.setIcon(android.R.drawable.ic_menu_help);
        
        rc = true;
        return rc ? true : super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case LegalNoticeActivity.LEGAL_NOTICE_ID:
            	Intent i = new Intent(this,LegalNoticeActivity.class);
    			startActivity(i);
                break;
             
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
