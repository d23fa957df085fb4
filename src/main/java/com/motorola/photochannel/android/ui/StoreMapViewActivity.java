/*
 * Shows the selected store on a satellite map, with a marker overlay and an address balloon at its
 * coordinates. The OrderComplete extra turns on view-only mode: the button panel is hidden and the
 * back key keeps its default behavior. Otherwise Choose sets the service endpoint from the store's
 * retailer id, then closes this screen when ChangeStore is set or moves on to customer
 * information. Choose another returns to the store list. The CityOrZip and ChangeStore extras are
 * carried to the next screen opened.
 */
package com.motorola.photochannel.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.overlay.MapLocationOverlay;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.StoreInfo;

public class StoreMapViewActivity extends MapActivity {
    
    private MapView mMapView;
    private MapController mMapController;    
    private GeoPoint mGeoPoint;
    
    private LinearLayout buttonPannel;	
    private boolean justView;
    private boolean backDirection;
    private boolean changeStore;
    
	/**
	 * Outside view-only mode, back opens the store detail screen with both flags. Otherwise the
	 * BACK case falls through to default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean retValue = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!justView) {
				Intent storeDetailAndSelectionActivity = new Intent(this,
						StoreDetailAndSelectionActivity.class);
				storeDetailAndSelectionActivity.putExtra("CityOrZip", backDirection);
				storeDetailAndSelectionActivity.putExtra("ChangeStore", changeStore);
				startActivity(storeDetailAndSelectionActivity);
				finish();
				retValue = true;
				break;
			}
		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// use this orderComplete flag to choose the map view screen
		Bundle b = getIntent().getExtras();
		// Every flag defaults to false when the intent has no extras.
		if (b != null) {
			justView = b.getBoolean("OrderComplete", false);
			backDirection = b.getBoolean("CityOrZip",false);
			changeStore =b.getBoolean("ChangeStore", false);
		} else {
			justView = false;
			backDirection = false;
			changeStore = false;
		}

		setContentView(R.layout.store_map_view_screen);
        setTitle("Google Maps");
        
		buttonPannel = (LinearLayout) findViewById(R.id.buttonPannel);
		if (justView) {
			buttonPannel.setVisibility(View.GONE);
		} else {
			Button chooseStore =(Button)findViewById(R.id.mapStoreInfoSubmit);
			chooseStore.setOnClickListener(new Button.OnClickListener(){
		
				public void onClick(View arg0) {
					AggregatorServiceManager aggr = AggregatorServiceManager
							.instance();
					// A failure to set the endpoint is only printed, and the navigation below
					// still goes ahead.
					try {
						aggr.setEndpointURL(aggr.getSelectedStore()
								.getRetailerId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (changeStore) {
						finish();
					} 
					else 
					{					
					Intent customerInfoActivity = new Intent(StoreMapViewActivity.this,
							CustomerInformationActivity.class);
					startActivity(customerInfoActivity);
					finish();
					}
							
				}
				
			});    
			
			Button chooseAnotherStore =(Button)findViewById(R.id.mapStoreInfoCancel);
			chooseAnotherStore.setOnClickListener(new Button.OnClickListener(){
		
				public void onClick(View arg0) {
					Intent selectRetailerActivity = new Intent(StoreMapViewActivity.this,
							StoreListActivity.class);
					selectRetailerActivity.putExtra("CityOrZip",backDirection);
					selectRetailerActivity.putExtra("ChangeStore", changeStore);
					startActivity(selectRetailerActivity);
					finish();
				}			
			});
			
		}
		
     
        
        // Satellite view is used, and the zoom controls are built in and shown right away.
        mMapView = (MapView)findViewById(R.id.map_view);
        
        mMapView.setSatellite(true);        
        mMapView.setBuiltInZoomControls(true);
        mMapView.displayZoomControls(true);
        mMapController = mMapView.getController();
       
        StoreInfo store = AggregatorServiceManager.instance().getSelectedStore();
        // Both stay 1000 if reading the store's coordinates throws, including when no store is
        // selected.
        float latitude = 1000;
        float longtitude = 1000;
        
        try {
        	latitude = store.getLatitude();
			longtitude = store.getLongtitude();
		} catch (Exception e) {
			 Log.e("StoreMapActivity","",e);
		}
		// GeoPoint takes microdegrees, so a latitude of 47.5 becomes 47500000.
		mGeoPoint = new GeoPoint( (int)(latitude*1E6), (int)(longtitude*1E6) );
		mMapView.getOverlays().add(new MapLocationOverlay(mMapView, mGeoPoint));
                
        // If any address part cannot be read, no balloon is added, but the map still centers on
        // the point.
        try {
        	TextView tv = new TextView(this);
        	tv.setText( store.getAddress() + "\n"
        			+ store.getCity() + ", "
        			+ store.getState() + " "
        			+ store.getPostalCode() );
        			                
            // Anchored at the store's point with BOTTOM_CENTER, so the bottom middle of the
            // balloon sits on the marker.
            MapView.LayoutParams layoutParams = new MapView.LayoutParams(
                    MapView.LayoutParams.WRAP_CONTENT,
                    MapView.LayoutParams.WRAP_CONTENT,
                    mGeoPoint, MapView.LayoutParams.BOTTOM_CENTER);
                   
            tv.setLayoutParams(layoutParams);
            tv.setBackgroundResource(R.drawable.baloon);
    		tv.setTextSize(12);
    		tv.setGravity(Gravity.CENTER);
            
            mMapView.addView(tv);   
         
			
		} catch (Exception e) {
			 Log.e("StoreMapActivity","",e);
		}
        
		// The map centers at zoom 12 whether or not the balloon was added.
		mMapController.animateTo(mGeoPoint);
        mMapController.setZoom(12);
        
        mMapView.invalidate();
        
        
    }
    
    /**
     * Required by MapActivity; false because this screen draws no route.
     */
    protected boolean isRouteDisplayed() {

        return false;

    }
    
	/**
	 * Only the About item is added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean showMenu = false;
		
		if (showMenu) {
			
		} else {
			menu.add(0, LegalNoticeActivity.LEGAL_NOTICE_ID, 0, R.string.about).setIcon(
					android.R.drawable.ic_menu_help);
			showMenu = true;
		}
		
		// Returns true once the About item is added, without calling super.
		return showMenu || super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Opens LegalNoticeActivity for the About item. The item still goes to super, and its
		// result is returned.
		switch (item.getItemId()) {
		case LegalNoticeActivity.LEGAL_NOTICE_ID: {
	    		Intent legalNoticeIntent = new Intent(this, LegalNoticeActivity.class);
	    		startActivity(legalNoticeIntent);
	    		break;
		}
		default:
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);		
	}
}
