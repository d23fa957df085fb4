/*
 * Map overlay that marks one geographic point, fixed when the overlay is built, by drawing a
 * bubble bitmap there on each draw pass.
 */
package com.motorola.photochannel.android.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.motorola.photochannel.android.R;

public class MapLocationOverlay extends Overlay{

	private GeoPoint mSelectedMapLocation;
	
	private Bitmap mBubbleIcon;
	private Bitmap mShadowIcon;
	
	public MapLocationOverlay(MapView mapView, GeoPoint selectedMapPoint) {
		
		// Icons are decoded once from resources here, not on every draw.
		this.mBubbleIcon = BitmapFactory.decodeResource(mapView.getResources(),R.drawable.bubble);
		this.mShadowIcon = BitmapFactory.decodeResource(mapView.getResources(),R.drawable.shadow);
		
		this.mSelectedMapLocation = selectedMapPoint;
	}
	
	 @Override
     public boolean onTap(GeoPoint tapPoint, MapView mapView){
		
		
		 return super.onTap(tapPoint, mapView);
		 
	 }

	 public GeoPoint getSelectedLocation(){
		 
		 return mSelectedMapLocation;
		 
	 }
	 
	 @Override
	 public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		 super.draw(canvas, mapView, shadow);                   

		 Point screenPts = new Point();
		 // The point is turned into screen pixels on every draw, so the bubble follows panning and
		 // zooming.
		 mapView.getProjection().toPixels(mSelectedMapLocation, screenPts);
		 // The bitmap's top-left corner sits 50 pixels above the point, so a point at (200, 300)
		 // draws from (200, 250).
		 canvas.drawBitmap(mBubbleIcon, screenPts.x, screenPts.y - 50, null);         
		 
		 // Returning true asks the map to draw the overlay again right away.
		 return true;
	 }
	
}
