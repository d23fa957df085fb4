/*
 * At startup, gets the aggregator and session manager singletons, then reads a debug settings file
 * from the app's private data directory. If that file's first line is not blank, the trimmed text
 * becomes the aggregator service URL in WebServiceManager.
 */
package com.motorola.photochannel.android;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.soap.WebServiceManager;
import com.motorola.photochannel.android.ui.DebugActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The starting Application that manages the debug/deploy states of the entire application
 */
public class PhotochannelApp extends Application {
	
	public static final boolean DEBUG = false;
	public static final boolean SHOW_LEGAL_NOTICE = true;
	
	private AggregatorServiceManager aggr;
	private SessionManager session;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Both singletons are kept in fields for the lifetime of the application.
		aggr = AggregatorServiceManager.instance();
		session = SessionManager.instance();

		// The service address saved in DebugActivity takes effect here, at the next start.
		File settingPath = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/"
				+ PhotochannelApp.class.getPackage().getName(), DebugActivity.DEBUG_FILE);
		if (settingPath.exists()) {
			try {
				BufferedReader r = new BufferedReader(new FileReader(settingPath));
				// Only the first line is read; any later lines are ignored.
				String line = r.readLine();
				r.close();
				// A null or blank first line leaves the default service address unchanged.
				if (line != null && !line.trim().equals(""))
					WebServiceManager.instance().setAggreagtorDebugUrl(line.trim());
			} catch (IOException e) {
				// A read failure is only logged, so startup continues with the default address.
				Log.e("PhotochannelApp", "", e);
			}
		}
	}
	
}
