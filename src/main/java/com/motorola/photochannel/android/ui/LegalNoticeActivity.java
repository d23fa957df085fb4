/*
 * Shows the About screen, filling its version label from the installed package's versionName.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.motorola.photochannel.android.R;

public class LegalNoticeActivity extends Activity {

    /**
     * Menu item id that other activities add to their options menus to open this screen.
     */
    public static final int LEGAL_NOTICE_ID = 5678;

    private TextView versionText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_notice);
        setTitle("About");
        versionText = (TextView) findViewById(R.id.legal_notice_version);

        String ver = "";

        // If the package lookup fails, the exception is ignored and the label shows no version
        // number.
        try {
            ver = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }

        versionText.setText("Version: " + ver);

    }
}
