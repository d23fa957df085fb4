/*
 * Stand-in for the maps library, written for this app: not the library itself.
 * Turns a GeoPoint into pixels of its MapView: a flat projection around the map's centre, where
 * the whole world is 256 pixels wide at zoom 0 and each zoom level doubles the scale.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double pixelsPerDegree = 256 * Math.pow(2, mapView.zoom) / 360;
		double east = (in.getLongitudeE6() - mapView.center.getLongitudeE6()) / 1E6;
		double north = (in.getLatitudeE6() - mapView.center.getLatitudeE6()) / 1E6;
		out.set((int) Math.round(mapView.getWidth() / 2.0 + east * pixelsPerDegree),
				(int) Math.round(mapView.getHeight() / 2.0 - north * pixelsPerDegree));
		return out;
	}
}
