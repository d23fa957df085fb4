/*
 * Stand-in for the maps library, written for this app: not the library itself.
 * The activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the activity shows a route on its map.
	 */
	protected abstract boolean isRouteDisplayed();
}
