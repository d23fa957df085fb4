/*
 * Lets the user pick a retail print store from a list, after a chain of service requests that run
 * one at a time. Login, then retailers, then pricing are requested in turn, and each reply arrives
 * in onResultReceived, which reads currentState to choose the next step. After pricing, stores
 * already found by a city or ZIP search are listed at once. Otherwise a one-shot location fix,
 * guarded by a 15-second timer, is saved to AggregatorServiceManager and stores near it are
 * queried. One ProgressDialog is shared by every step, and an Exception reply at any step shows a
 * retry dialog.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.soap.StoreSInfo;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

/**
 * As a ResultReceiver it is passed as the callback to each AggregatorServiceManager request, so
 * every reply, success or Exception, comes back through onResultReceived.
 */
public class StoreListActivity extends ListActivity implements
		ResultReceiver{

	/**
	 * Set as the tag of the search button in onCreate.
	 */
	private static final String searchByCityOrZipTag="searchByCityOrZip";	
	private EfficientAdapter efficientAdapter;
	private Button searchByCityOrZip;	
	
	/**
	 * Created on first use by showWaitingDialog and reused after that; onResultReceived and the
	 * location timer dismiss it.
	 */
	private ProgressDialog pd;
	
	/**
	 * Set to the step whose answer is awaited: LOGIN, QUERY_RETAILERS, GET_PRICING, QUERY_STORES
	 * (stores by location). It must be set before the request is sent so that the reply is routed
	 * to the right next step.
	 */
	private int currentState;
	/**
	 * Retry dialog built once in onCreate and shown by onResultReceived whenever a reply is an
	 * Exception.
	 */
	private AlertDialog alert;
	boolean backDirection;//true - back key returns to SearchCityOrZipCodeActivity
	/**
	 * Read from the ChangeStore extra and forwarded unchanged to every screen this one opens.
	 */
	boolean changeStore;
	private void ShowToast(String msg){
	}
	
	/**
	 * The first button shows the waiting dialog again and calls SessionManager.retry. currentState
	 * is not changed, so the next reply is routed as the step that failed. The second button
	 * closes this screen.
	 */
	private void createRetryDialog() {
		alert = new ErrorDialog(this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						showWaitingDialog();
						SessionManager.instance().retry();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();
						finish();
					}
				});
	}
	
	//Timer listener of 15 seconds
	private class LocationTimer extends CountDownTimer{

		public LocationTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Runs only when no fix arrived in time, because onLocationChanged cancels the timer.
		 * Updates are removed so a late fix cannot start a store query after the failure dialog is
		 * up.
		 */
		@Override
		public void onFinish() {
			if (pd != null) {
				pd.dismiss();
			}
			if(locationManager!=null){
				locationManager.removeUpdates(locationListener);
			}
			//the location can not be detected in a limited time
			AggregatorServiceManager.instance().setCurrentLocation(1000, 1000);
			showLocationFailDialog();		
		}
		@Override
		public void onTick(long millisUntilFinished) {	
		}		
	}
	
	/**
	 * Not cancelable, so the user must pick a button, and both buttons finish this screen.
	 * Continue opens the city or ZIP search and keeps the ChangeStore flag. Settings opens the
	 * system location settings.
	 */
	private void showLocationFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_location_provider)
		       .setCancelable(false)
		       .setTitle("Alert")
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    Intent searchCityOrZipLocationActivity = new Intent(StoreListActivity.this, SearchCityOrZipCodeActivity.class);
		        	    searchCityOrZipLocationActivity.putExtra("ChangeStore", changeStore);
						startActivity(searchCityOrZipLocationActivity);
						finish();				    	
		           }
		       })
		       .setNegativeButton("Settings", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));		        	  
		        	   finish(); 
		           }
		       });
		AlertDialog noLocationAlert = builder.create();
		noLocationAlert.show();
		
		
	}
	//timer
	private LocationTimer  locationTimer = null;
	
	//controls whether Gps or Network provider is used. 
	private LocationManager locationManager = null;
	private MyLocationListener locationListener = null;
	
	//Listener For getting the Location
	private class MyLocationListener implements LocationListener{
		/**
		 * Acts on the first non-null fix. The timer is cancelled and updates are removed before
		 * the query, so neither a timeout nor a second query follows.
		 */
		public void onLocationChanged(Location loc) {
		if (loc != null) {
			if(locationTimer!=null){
				locationTimer.cancel();
			}
			if(locationManager!=null){
				locationManager.removeUpdates(locationListener);
			}			
		    //save the location information
			AggregatorServiceManager.instance().setCurrentLocation((float)loc.getLongitude(), (float)loc.getLatitude());				
			queryStoresByLocation();
			                      
		  }
		}
		public void onProviderDisabled(String provider){				
		}
		public void onProviderEnabled(String provider){			
		}
		public void onStatusChanged(String provider, int status, Bundle extras){			
		}
	}

	/**
	 * Runs after a successful login reply; its own reply leads to getPricingInfo.
	 */
	private void getRetailers() {
		//try to request retailers.
		currentState = AggregatorServiceManager.QUERY_RETAILERS;
		showWaitingDialog();		
		AggregatorServiceManager.instance().QueryRetailers(this);		
	}
	
	/**
	 * Runs after the retailer reply; its own reply leads to callStoresByLocation.
	 */
	private void getPricingInfo() {
		currentState = AggregatorServiceManager.GET_PRICING;
		showWaitingDialog();
		AggregatorServiceManager.instance().GetPricingForProduct(this);
	}
	
	/**
	 * Runs after the pricing reply. If the stores were already loaded by a city or ZIP search,
	 * they are shown at once and no location lookup is made.
	 */
	private void callStoresByLocation(){
		if(AggregatorServiceManager.instance().searchedByCityOrZip()){			
			updateList();
		} else {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            //use both provider
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // When both providers are enabled the network provider is used, and GPS only when the
            // network provider is off. A minimum time and distance of 0 ask for updates as often
            // as the provider gives them.
            locationListener =new MyLocationListener();
            //select provider
            //prior to GPS
            if(networkEnabled){
            	 	locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
            else if(gpsEnabled){
        		 locationManager.getProvider(LocationManager.GPS_PROVIDER);
        		 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            else{
            	//Show error dialog ("either network or gps is not enabled");
            	AggregatorServiceManager.instance().setCurrentLocation(1000, 1000);//an invalid place	
            	// The failure dialog shows at once, with no waiting dialog and no timer, since no
            	// updates were requested.
            	showLocationFailDialog();
            	return;
            }
            //Try to use the location listener if either provider is enabled
            showWaitingDialog();
            //time out to see whether the service can be worked, the timer is cancel when location is get 
            locationTimer = new LocationTimer(15000, 1000);//15 seconds, 1 second ticks
            // If a fix arrives first, onLocationChanged cancels this timer; otherwise onFinish
            // runs after 15000 ms.
            locationTimer.start();            
		}			
	}
	
	//called once the location is known
	private void queryStoresByLocation(){
		try {
			currentState = AggregatorServiceManager.QUERY_STORES;			
			showWaitingDialog();
			AggregatorServiceManager.instance().QueryStoresByCurrentLocation(this, "Miles", 30);
		} catch (Exception e) {
			Log.e("StoreListActivity", "", e);
			ShowToast(e.getMessage());
		}
	}

	/**
	 * First step of the chain, started from onCreate; its reply leads to getRetailers.
	 */
	private void Login(){		
			showWaitingDialog();
			currentState = AggregatorServiceManager.LOGIN;
			AggregatorServiceManager.instance().Login(this);
	}
	
	/**
	 * With backDirection set, the back key opens the city or ZIP search screen instead of the
	 * previous one. Otherwise the BACK case falls through to default, so the normal back handling
	 * runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue=false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (backDirection) {// default value false
				Intent searchCityOrZipLocationActivity = new Intent(this,
						SearchCityOrZipCodeActivity.class);
				searchCityOrZipLocationActivity.putExtra("ChangeStore", changeStore);
				startActivity(searchCityOrZipLocationActivity);
				finish();
				retValue=true;
				break;
			}
		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}
	
	/**
	 * Leaves this screen for a new city or ZIP search and keeps the ChangeStore flag.
	 */
	private Button.OnClickListener mOnSearchLocation = new Button.OnClickListener(){

		public void onClick(View v) {
			Intent searchCityOrZipLocationActivity = new Intent(StoreListActivity.this, SearchCityOrZipCodeActivity.class);
			
			searchCityOrZipLocationActivity.putExtra("ChangeStore", changeStore);
			startActivity(searchCityOrZipLocationActivity);
			finish();
								
		}		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Both flags default to false when the intent has no extras.
		Bundle b = getIntent().getExtras();
		if(b!=null){
			backDirection = b.getBoolean("CityOrZip",false);
			changeStore = b.getBoolean("ChangeStore", false);
		}
		else{
			backDirection = false;
			changeStore = false;
		}
		
	    // The retry dialog and the adapter are created before Login, so they exist before any
	    // reply can use them.
	    createRetryDialog();
	    
	    efficientAdapter = new EfficientAdapter(this);
	    
	    // Login is sent before setContentView. The list gets its adapter only when updateList runs
	    // at the end of the chain.
	    Login();	    
	    		
		setContentView(R.layout.store_list_screen);
		setTitle("Choose a retail print destination");
		searchByCityOrZip = (Button)findViewById(R.id.zip_location);
		searchByCityOrZip.setTag(searchByCityOrZipTag);
		searchByCityOrZip.setOnClickListener(mOnSearchLocation);
			
	}
	
	/**
	 * A pending location lookup ends with the screen, so no late fix or timeout acts on it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationTimer != null) {
			locationTimer.cancel();
		}
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Cancelling the dialog cancels the SessionManager work and then acts as a back key press. The
	 * user then either returns to the search screen or leaves through the default back handling.
	 */
	private void showWaitingDialog() {
		if (pd == null) {
			String pleaseWait = getResources().getString(
					R.string.please_wait);
			pd = ProgressDialog.show(StoreListActivity.this, null,
					pleaseWait, true);
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					SessionManager.instance().cancel();
					onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			});
		} else {
			pd.show();
		}
	}

	/**
	 * Reloads the stores from AggregatorServiceManager, then sets the adapter so the ListView
	 * draws the new rows.
	 */
	private void updateList() {
		efficientAdapter.updateStores();
		setListAdapter(efficientAdapter);
	}

	/**
	 * The dialog is dismissed first so the next step's showWaitingDialog can show it again. A
	 * state with no case here does nothing. For example, a reply while currentState is GET_PRICING
	 * calls callStoresByLocation, which can lead to QUERY_STORES and then to updateList.
	 */
	public void onResultReceived(Object result) {
		if (pd != null) {
			pd.dismiss();
		}
		
		if (result instanceof Exception) {
			Log.e("StoreListActiviy", "", (Exception)result);
			alert.show();
		} else {
			switch (currentState) {
			case AggregatorServiceManager.QUERY_STORES: {
				updateList();
				break;
			}
			case AggregatorServiceManager.LOGIN: {
				getRetailers();
				break;
			}
			case AggregatorServiceManager.QUERY_RETAILERS: {
				getPricingInfo();
				break;
			}
			case AggregatorServiceManager.GET_PRICING:{
				callStoresByLocation();
				break;
			}	
			}
		}
	}

	/**
	 * Builds rows from the StoreSInfo held by AggregatorServiceManager. getItem and getItemId
	 * return null and 0, so rows are told apart by position only. lastFavoriteButton, shared by
	 * all rows, tracks the star drawn as on.
	 */
	static class EfficientAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    Context mContext;
	    
	    ImageButton lastFavoriteButton = null;
	    private AggregatorServiceManager aggMgr  = AggregatorServiceManager.instance();
		private StoreSInfo stores;
	    
	    public EfficientAdapter (Context context) {
	        mInflater = LayoutInflater.from(context);
	        mContext = context;
	        stores = AggregatorServiceManager.instance().getStores();	        
	    }
	    
	    public void updateStores(){
	        stores = AggregatorServiceManager.instance().getStores();	    	
	    }	    
	    
		/**
		 * Reads the count from the stores object, which is refreshed only by updateStores.
		 */
		public int getCount() {
			int count = stores.getStoresCount();
			Log.d("StoreListActivity", "Stores count: " + count);
			return count;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * New rows are inflated once and get a ViewHolder as the tag of both the row and its star
		 * button, and recycled rows reuse that holder. storeIndex is set last, after the fields
		 * are filled, so the click listeners act on the row's current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.retailer_location,
						null);
				holder = new ViewHolder();

				
				holder.number = (TextView) convertView.findViewById(R.id.retailerLocationPhone);
				holder.address = (TextView) convertView.findViewById(R.id.retailerLocationAddress);
				holder.printsPrice = (TextView) convertView.findViewById(R.id.retailerLocationPrice);
				holder.distance = (TextView) convertView.findViewById(R.id.retailerLocationDistance); 
				holder.membershipRequired = (TextView) convertView.findViewById(R.id.membershipRequired);
			    RelativeLayout retDet = (RelativeLayout) convertView.findViewById(R.id.retailer);
				
			    ImageButton fav = (ImageButton) retDet
						.findViewById(R.id.retailerFavourite);
				
				holder.favoriteButton = fav;
				
				holder.retailerName = (TextView) retDet.findViewById(R.id.retailerName);
			    holder.retailerImage = (ImageView) retDet.findViewById(R.id.retailerImage);
			    			    
			    fav.setTag(holder);
				
				// Keeps a single star drawn as on. The previous star is switched off, then this
				// one shows what setFavoriteStore returns.
				fav.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ViewHolder h = (ViewHolder) v.getTag();
						
						if (lastFavoriteButton != null){
							lastFavoriteButton.setImageResource(R.drawable.star_off);
						}
						
						lastFavoriteButton = (ImageButton) v;
						
						if(AggregatorServiceManager.instance().setFavoriteStore(h.storeIndex,mContext,true)){
							lastFavoriteButton.setImageResource(R.drawable.star_on);
						} else {
							lastFavoriteButton.setImageResource(R.drawable.star_off);
						}			
					}
				});

				convertView.setTag(holder);
				// The context must be a StoreListActivity, since it is cast to read backDirection
				// and changeStore for the detail screen. This screen finishes after the detail
				// screen is started.
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						ViewHolder h = (ViewHolder) v.getTag();

						AggregatorServiceManager.instance().setSelectedStore(h.storeIndex);
						Intent storeInfoActivity = new Intent(mContext, StoreDetailAndSelectionActivity.class);
				        storeInfoActivity.putExtra("CityOrZip",((StoreListActivity)mContext).backDirection);
				        storeInfoActivity.putExtra("ChangeStore",((StoreListActivity)mContext).changeStore);
						mContext.startActivity(storeInfoActivity);
				        ((Activity)mContext).finish();
					}
				});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An exception while filling fields is logged, and the remaining fields keep what the
			// view showed before. The favorite star and storeIndex below are still updated.
			try {
				String retailerId = stores.getRetailerId(position);				
				holder.retailerName.setText(aggMgr.getRetailerName(retailerId));				
				holder.retailerImage.setImageResource(aggMgr.getRetailerImage(retailerId));							
				holder.number.setText(stores.getPhone(position));				
				holder.address.setText(stores.getAddress(position) + ", "
						+ stores.getCity(position) + ", "
						+ stores.getState(position) + " "
						+ stores.getPostalCode(position));//get zip code
				// The distance arrives as text. A negative value shows as n/a, and otherwise one
				// decimal is kept, so "2.36" becomes "2.4 miles".
				float distance = Float.parseFloat(stores.getDistance(position));
				if(distance<0)
				{
					holder.distance.setText("n/a miles");
				}
				else
				{
					holder.distance.setText( String.format("%.1f miles", distance) );
				}
				
				//get membership requirement
				if(aggMgr.membershipRequire(retailerId))
					holder.membershipRequired.setVisibility(View.VISIBLE);
				else
					holder.membershipRequired.setVisibility(View.GONE);
				
				// find the price of the prints
				// A price of 0.19 renders as "4x6 Prints: $0.19" followed by "each".
				holder.printsPrice.setText(String.format("4x6 Prints: $%.2f %s",
						AggregatorServiceManager.instance().GetPriceForProduct4X6(retailerId), "each"));
				
			} catch (Exception e) {
				Log.e("StoreListActivity", "", e);
			}
			
			
	        // Recording this button lets a later star click on another row switch this one off.
	        if(AggregatorServiceManager.instance().isStoreFavorite(position)==true)
	        {
	        	holder.favoriteButton.setImageResource(R.drawable.star_on);
				lastFavoriteButton = holder.favoriteButton;
	        }
	        else
	        {
	        	// a recycled row may still show the star of another store
	        	holder.favoriteButton.setImageResource(R.drawable.star_off);
	        }
			
			holder.storeIndex = position;
			
			return convertView;
		}		
	}

	/**
	 * Caches a row's views so recycled rows skip findViewById; storeIndex is the list position
	 * last bound to the row.
	 */
	static class ViewHolder {
		TextView address;
		TextView number;
	    TextView printsPrice;
	    TextView distance;
	    TextView retailerName;
	    TextView membershipRequired;
	    ImageView retailerImage;
	    
		ImageButton favoriteButton;
		int storeIndex;
	}
	
	/**
	 * showMenu is always true here, so only the About item is shown.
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
		
		// The || stops at true, so super.onCreateOptionsMenu is not called.
		return showMenu || super.onCreateOptionsMenu(menu);
	}
	/**
	 * LEGAL_NOTICE_ID is the id of the About item added in onCreateOptionsMenu.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Opens LegalNoticeActivity for the About item. Every item, handled or not, is still
		// passed to super, and its result is returned.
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
