/*
 * Stand-in for the maps library, written for this app: not the library itself.
 * Moves and zooms its MapView; the stand-in moves at once, with no animation.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}

	/**
	 * Keeps any level unclamped; the library clamps it.
	 */
	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
