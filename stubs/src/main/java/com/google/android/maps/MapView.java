/*
 * Stand-in for the maps library, written for this app: not the library itself. It renders no
 * map: it paints a flat ground, draws its overlays on it and places each child view at its
 * GeoPoint, around the centre and zoom its MapController sets.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MAP_GROUND = 0xFFEDE8DC;
	private static final int SATELLITE_GROUND = 0xFF5F6F55;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	/**
	 * Needs no API key or MapActivity host here; the library's MapView throws without them.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/**
	 * The stand-in has no zoom controls to show.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Does nothing here; the library's version shows the zoom controls.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			projection.toPixels(lp.point, p);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (lp.alignment == LayoutParams.BOTTOM_CENTER) {
				p.offset(-w / 2, -h);
			}
			child.layout(p.x, p.y, p.x + w, p.y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_GROUND : MAP_GROUND);
		long when = getDrawingTime();
		for (boolean shadow : new boolean[] { true, false }) {
			for (Overlay overlay : overlays) {
				// The redraw request an overlay returns is ignored here; the library draws again
				// when it is true.
				overlay.draw(canvas, this, shadow, when);
			}
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Places a child view at a GeoPoint; with any alignment other than BOTTOM_CENTER its top left
	 * corner is on the point.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
