/*
 * Builds a fixed error dialog whose Retry and Cancel buttons pass their clicks to listeners
 * supplied by the caller, who must still call show() to display it.
 */
package com.motorola.photochannel.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialog extends AlertDialog{
	private Context errorDialogContext;
	public ErrorDialog(Context context,
			android.content.DialogInterface.OnClickListener tryListener, android.content.DialogInterface.OnClickListener cancelListener) {
		super(context);
		this.errorDialogContext=context;
		this.setTitle("Error");
		this.setIcon(android.R.drawable.ic_dialog_alert);
		this.setMessage("We could not complete your request.");		
		// Retry takes the positive slot, so tryListener receives BUTTON_POSITIVE as its which
		// value.
		this.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", tryListener);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);
	}
}
