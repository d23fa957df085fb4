package com.motorola.photochannel.android;

import android.app.Application;

import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.SessionManager;

/**
 * The starting Application that manages the debug/deploy states of the entire application
 */
public class PhotochannelApp extends Application {
	
	/**
	 * Fetching both managers here creates them before any activity starts, since
	 * Application.onCreate runs first in the process.
	 */
	public static final boolean DEBUG = false;
	public static final boolean SHOW_LEGAL_NOTICE = true;
	
	private AggregatorServiceManager aggr;
	private SessionManager session;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		aggr = AggregatorServiceManager.instance();
		session = SessionManager.instance();
	}
	
}
