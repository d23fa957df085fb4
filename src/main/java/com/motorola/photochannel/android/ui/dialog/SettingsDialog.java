/*
 * Builds a fixed alert asking the user to enable network and GPS, offering Continue to proceed
 * without location services or Settings, each click going to a listener supplied by the caller.
 */
package com.motorola.photochannel.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SettingsDialog extends AlertDialog {
	
	/**
	 * Protected, so only subclasses or classes in this package can create it.
	 */
	protected  SettingsDialog(Context context,
			android.content.DialogInterface.OnClickListener continiueListener, android.content.DialogInterface.OnClickListener settingsListener) {
		super(context);
		this.setTitle("Alert");
		this.setMessage("For best results ensure the Network and GPS settings are enabled on your phone, otherwise press Continue to process without location services.");		
		this.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", continiueListener);
		// Settings uses the negative slot, so settingsListener receives BUTTON_NEGATIVE.
		this.setButton(DialogInterface.BUTTON_NEGATIVE, "Settings", settingsListener);
	}
}
