/*
 * Stand-in for the maps library, written for this app: not the library itself.
 * Something drawn over a MapView: MapView draws each of its overlays, a shadow pass first.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true to be drawn again.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * Returns true when the overlay handled the tap.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		// This MapView never calls it; the library does on taps.
		return false;
	}
}
