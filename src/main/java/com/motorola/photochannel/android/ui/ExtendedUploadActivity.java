/*
 * Shows the state of an upload run by FileUploadManager and lets the user cancel it. onCreate
 * registers this activity for progress notifications. After that, onProgressDone and
 * onProgressFailed update the label and hide the cancel button, while progress amounts are
 * ignored. The screen finishes whenever it is paused, so it only exists while it is in front.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.soap.ProgressReceiver;

public class ExtendedUploadActivity extends Activity implements ProgressReceiver,View.OnClickListener{

	private Button cancelUpload;
	private TextView uploadLabel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extended_upload_screen);

		uploadLabel=(TextView)findViewById(R.id.uploadLabel);
		
		cancelUpload=(Button)findViewById(R.id.cancelUpload);
		cancelUpload.setOnClickListener(this);
		
		// Registration happens once per instance, in onCreate. Because the activity finishes on
		// pause, reopening the screen creates a new instance that registers again.
		FileUploadManager.instance().registerForProgressNotification(this);
	}
	
	@Override
	protected void onPause() {
		// finish is called before the superclass handler, so leaving the screen in any way ends
		// it.
		finish();		
		super.onPause();
	}
	
	/**
	 * Progress values are received but not shown. The label changes only when the upload is done
	 * or fails.
	 */
	public void onProgressChanged(float progress) {
	}

	public void onProgressDone() {
		uploadLabel.setText("Upload Done.");
		cancelUpload.setVisibility(View.GONE);
	}

	/**
	 * The failure message from the manager is appended to the label, and the cancel button is
	 * hidden because there is no longer an upload to stop.
	 */
	public void onProgressFailed(String msg) {
		uploadLabel.setText("Upload Failed! "+msg);
		cancelUpload.setVisibility(View.GONE);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancelUpload:
			// Asks the manager to stop the upload, then closes the screen without waiting for a
			// done or failed notification.
			FileUploadManager.instance().cancelUpload();
			finish();
			break;
		default:
			break;
		}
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
