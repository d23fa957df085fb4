/*
 * Shows the selected store's address, phone, distance, print price, retailer name and logo,
 * opening hours and favorite star, once a chain of service requests has finished. onCreate starts
 * with Login, and each result reaching onResultReceived, chosen by currentState, starts the next
 * step: retailers, pricing, store (skipped when a store is already selected), then hours. Only
 * after the hours step does populateScreen set the layout. The CityOrZip and ChangeStore extras
 * are passed back to the store list or map, and OrderComplete hides the submit and cancel buttons
 * and the map menu item. A failed step shows a retry dialog, and cancelling the wait dialog
 * cancels the session and behaves like back.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.soap.StoreInfo;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

public class StoreDetailAndSelectionActivity extends Activity implements
		ResultReceiver {
	private ProgressDialog pd;
	private TableLayout workingHoursTable;
	private final static int VIEW_MAP_ID = Menu.FIRST;
	/**
	 * The current step of the chain: LOGIN, QUERY_RETAILERS, GET_PRICING, GET_STORE,
	 * GET_STORE_HOURS. Each step sets it before its call, so onResultReceived starts the next step.
	 */
	private int currentState;
	/**
	 * Holds the "CityOrZip" extra, passed back unchanged as "CityOrZip" whenever this screen
	 * returns to the store list or opens the map.
	 */
	private boolean backDirection;
	private boolean orderComplete;
	private Button storeInfoSubmit;
	private Button storeInfoCancel;
	private TextView storeInfoPrice;
	private LinearLayout buttonPannel;
	private boolean changeStore;
	private AlertDialog alert;
	private ImageButton favouriteStoreButton;
	private boolean islogged;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		switch (keyCode) {
		// While the order is not complete, back returns to the store list and consumes the key.
		case KeyEvent.KEYCODE_BACK:
			if (orderComplete == false) {
				Intent selectRetailerActivity = new Intent(this,
						StoreListActivity.class);
				selectRetailerActivity.putExtra("CityOrZip", backDirection);
				selectRetailerActivity.putExtra("ChangeStore", changeStore);
				startActivity(selectRetailerActivity);
				finish();
				processed = true;
				break;
			}
			// when the order is complete, fall through to the default handling
		default:
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate; without extras, all three flags default to
		// false.
		Bundle intentExtras = this.getIntent().getExtras();
		if (intentExtras != null) {
			backDirection = intentExtras.getBoolean("CityOrZip", false);
			orderComplete = intentExtras.getBoolean("OrderComplete", false);
			changeStore = intentExtras.getBoolean("ChangeStore", false);
		} else {
			backDirection = false;
			orderComplete = false;
			changeStore = false;
		}
		islogged = SessionManager.instance().isLogged();
		super.onCreate(savedInstanceState);
		setTitle("Store Details");
		createRetryDialog();
		// No content view is set here; the layout appears only when populateScreen runs at the end
		// of the request chain.
		Login();
	}

	/**
	 * Runs only after the hours request succeeds. It sets the layout, wires the buttons unless the
	 * order is complete, and fills the store fields from the selected StoreInfo.
	 */
	private void populateScreen() {
		setContentView(R.layout.store_details_and_selection_screen);
		workingHoursTable = (TableLayout) findViewById(R.id.workingHours);
		storeInfoPrice = (TextView) findViewById(R.id.storeInfoPrice);
		buttonPannel = (LinearLayout) findViewById(R.id.buttonPannel);

		if (orderComplete == true) {
			buttonPannel.setVisibility(View.GONE);
		} else {
			storeInfoSubmit = (Button) findViewById(R.id.storeInfoSubmit);
			storeInfoSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AggregatorServiceManager aggr = AggregatorServiceManager
							.instance();
					// Points the service endpoint at the selected store's retailer before leaving;
					// a failure is only printed and navigation still goes ahead.
					try {
						aggr.setEndpointURL(aggr.getSelectedStore()
								.getRetailerId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// When changing store, finishing simply returns to the previous screen;
					// otherwise customer information is the next screen.
					if (changeStore) {
						finish();
					} else {
						Intent customerInfoActivity = new Intent(
								StoreDetailAndSelectionActivity.this,
								CustomerInformationActivity.class);
						StoreDetailAndSelectionActivity.this
								.startActivity(customerInfoActivity);
						StoreDetailAndSelectionActivity.this.finish();
					}
				}
			});

			storeInfoCancel = (Button) findViewById(R.id.storeInfoCancel);
			storeInfoCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent selectRetailerActivity = new Intent(
							StoreDetailAndSelectionActivity.this,
							StoreListActivity.class);
					selectRetailerActivity.putExtra("CityOrZip",
							backDirection);
					selectRetailerActivity.putExtra("ChangeStore", changeStore);
					startActivity(selectRetailerActivity);
					StoreDetailAndSelectionActivity.this.finish();
				}
			});

		}

		// Replaces the retry dialog built in onCreate with a new one.
		createRetryDialog();
		StoreInfo storeInfo = AggregatorServiceManager.instance()
				.getSelectedStore();
		TextView storeAddress = (TextView) findViewById(R.id.retailerLocationAddress);
		TextView storePhone = (TextView) findViewById(R.id.retailerLocationPhone);
		TextView storeDistance = (TextView) findViewById(R.id.retailerLocationDistance);
		RelativeLayout retDet = (RelativeLayout) findViewById(R.id.retailer);
		TextView retailerName = (TextView) retDet
				.findViewById(R.id.retailerName);

		ImageView retailerImage = (ImageView) retDet
				.findViewById(R.id.retailerImage);

		// The table is cleared before fillWorkingHours adds rows.
		workingHoursTable.removeAllViews();

		storeInfo.fillWorkingHours(this, workingHoursTable);

		try {
			storeAddress.setText(storeInfo.getAddress() + ", "
					+ storeInfo.getCity() + ", " + storeInfo.getState() + " "
					+ storeInfo.getPostalCode());
			storePhone.setText(storeInfo.getPhone());
			// The distance arrives as text. For example, "2.345" shows as "Distance: 2.3 miles"
			// and "-1" shows "n/a". Text that is not a number throws here, so the price, retailer
			// name and logo below are skipped.
			float distance = Float.parseFloat(storeInfo.getDistance());
			if (distance < 0) {
				storeDistance.setText("Distance: n/a");
			} else {
				storeDistance.setText(String
						.format("Distance: %.1f miles", distance));
			}
			// Formats to two decimals; for example, a price of 0.19 shows "$0.19 each".
			storeInfoPrice
					.setText(String.format(
							"$%.2f each",
							AggregatorServiceManager.instance()
									.getSelectedStorePrintPrice()));

			String retailerId = storeInfo.getRetailerId();

			retailerName.setText(AggregatorServiceManager.instance()
					.getRetailerName(retailerId));
			retailerImage.setImageResource(AggregatorServiceManager.instance()
					.getRetailerImage(retailerId));
		} catch (Exception e) {
			Log.e("StoreDetailAndSelectionActivity", "", e);
		}
		/* handle favorite store button */
		favouriteStoreButton = (ImageButton) retDet
				.findViewById(R.id.retailerFavourite);


		// The star reflects the current favorite state. On click, it is set from the boolean that
		// setSelectedAsFavoriteStore returns.
		if (AggregatorServiceManager.instance().isStoreFavorite(storeInfo)) {
			favouriteStoreButton.setImageResource(R.drawable.star_on);
		} else {
			favouriteStoreButton.setImageResource(R.drawable.star_off);
		}

		favouriteStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AggregatorServiceManager.instance().setSelectedAsFavoriteStore(
						StoreDetailAndSelectionActivity.this)) {
					favouriteStoreButton.setImageResource(R.drawable.star_on);
				} else {
					favouriteStoreButton.setImageResource(R.drawable.star_off);
				}
			}
		});
	}

	/**
	 * First step of the chain; its result leads onResultReceived to request the retailers.
	 */
	private void Login() {
		showWaitingDialog();
		currentState = AggregatorServiceManager.LOGIN;
		AggregatorServiceManager.instance().Login(this);
	}

	private void showWaitingDialog() {
		if (pd == null) {
			String message = this.getResources().getString(R.string.please_wait);
			pd = ProgressDialog.show(this, null, message, true);

			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					SessionManager.instance().cancel();
					StoreDetailAndSelectionActivity.this.onKeyDown(
							KeyEvent.KEYCODE_BACK, new KeyEvent(
									KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			});
		} else {
			pd.show();
		}
	}

	private void getRetailers() {
		currentState = AggregatorServiceManager.QUERY_RETAILERS;
		showWaitingDialog();
		AggregatorServiceManager.instance().QueryRetailers(this);
	}

	private void getPricingInfo() {
		currentState = AggregatorServiceManager.GET_PRICING;
		showWaitingDialog();
		AggregatorServiceManager.instance().GetPricingForProduct(this);
	}

	/**
	 * If a store is already selected, the GET_STORE request is skipped and the chain goes straight
	 * to the hours.
	 */
	private void getStore() {
		if (AggregatorServiceManager.instance().getSelectedStore() == null) {
			currentState = AggregatorServiceManager.GET_STORE;
			showWaitingDialog();
			AggregatorServiceManager.instance().GetStore(this);
		} else {
			getStoreHours();
		}
	}

	private void getStoreHours() {
		currentState = AggregatorServiceManager.GET_STORE_HOURS;
		showWaitingDialog();
		AggregatorServiceManager.instance().GetStoreHours(this);
	}

	/**
	 * The map item is offered only while the order is not complete; the about item is always
	 * added, and the method always returns true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		super.onCreateOptionsMenu(menu);

		if (!orderComplete) {
			menu.add(0, VIEW_MAP_ID, 0, "View Map").setIcon(
					android.R.drawable.ic_menu_mylocation);
		}
		
		menu.add(0, ABOUT_ID, 0, R.string.about).setIcon(
			android.R.drawable.ic_menu_help);

		result = true;

		return result;
	}

	private static final int ABOUT_ID = LegalNoticeActivity.LEGAL_NOTICE_ID;

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case VIEW_MAP_ID:
			// The same guard as in onCreateOptionsMenu; the map screen receives the same
			// navigation extras as the store list.
			if (!orderComplete) {
				Intent i = new Intent(this, StoreMapViewActivity.class);
				i.putExtra("CityOrZip", backDirection);
				i.putExtra("ChangeStore", changeStore);
				startActivity(i);
				finish();
			}
			break;
			
		case ABOUT_ID:
			Intent legalNoticeIntent = new Intent(this, LegalNoticeActivity.class);
			this.startActivity(legalNoticeIntent);

			break;
		}

		// The superclass handler runs for every item, after this method's own handling.
		result = super.onMenuItemSelected(featureId, item);

		return result;
	}

	/**
	 * Its first button shows the wait dialog again and calls SessionManager.retry(); its second
	 * button cancels the dialog and closes the screen.
	 */
	private void createRetryDialog() {
		alert = new ErrorDialog(this,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						StoreDetailAndSelectionActivity.this.showWaitingDialog();
						SessionManager.instance().retry();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						StoreDetailAndSelectionActivity.this.finish();
					}
				});
	}

	/**
	 * Each success starts the next step for currentState: LOGIN, QUERY_RETAILERS, GET_PRICING,
	 * GET_STORE, GET_STORE_HOURS. On an Exception the retry dialog is shown and currentState stays
	 * at the step that failed.
	 */
	public void onResultReceived(Object result) {
		if (pd != null) {
			pd.dismiss();
		}

		if (result instanceof Exception) {
			Log.e("StoreDetailAndSelectionActivity", "", (Exception) result);
			alert.show();
		} else {
			switch (currentState) {
			case AggregatorServiceManager.LOGIN:
				getRetailers();
				break;
			case AggregatorServiceManager.QUERY_RETAILERS:
				getPricingInfo();
				break;
			case AggregatorServiceManager.GET_PRICING:
				getStore();
				break;
			case AggregatorServiceManager.GET_STORE:
				getStoreHours();
				break;
			case AggregatorServiceManager.GET_STORE_HOURS:
				populateScreen();
				break;
			default:
				break;
			}
		}
	}

}
