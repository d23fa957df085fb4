/*
 * Lets the user find stores either by typing a postal code or by picking a country, province and
 * city from cascading spinners, each list filled by an asynchronous service request. Every request
 * sets currentState, shows the shared progress dialog and passes this activity as the
 * ResultReceiver. onResultReceived then dismisses the dialog and, by currentState, either fills
 * the next spinner or opens the store list. The spinner listeners do nothing while halt is set,
 * which a failed request turns on and a later successful result turns off. Cancelling the progress
 * dialog cancels the session and acts like the back key, returning to the store list.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

public class SearchCityOrZipCodeActivity extends Activity implements ResultReceiver {
	private EditText enterZip;
	private Spinner selectState;
	private Spinner selectCity;
	private Spinner selectCountry;
	private Button search;
	private ProgressDialog pd;
	private TextView selectStateText;
	private TextView enterZipText;
	/**
	 * Which request is pending: QUERY_COUNTRIES, QUERY_STATES (provinces), QUERY_CITIES,
	 * QUERY_STORES (store search), and -1 once the country list is shown. It is set before each
	 * request so the result reaches the right branch.
	 */
	private int currentState;
	/**
	 * Set by the country listener and sent with the province, city and store-by-city requests, so
	 * a search uses the most recently chosen country.
	 */
	private String selectedCountryAbb;
	private String selectedStateAbb;
	String selectedStateName;
	private String selectedCityName;
	/**
	 * Read from the "ChangeStore" extra and handed back to StoreListActivity unchanged, both on
	 * back and after a search.
	 */
	private boolean changeStore;
	private AlertDialog alert;
	private AggregatorServiceManager aggMgr = AggregatorServiceManager
			.instance();
	/**
	 * Set true when a result is an Exception and false on the next non-exception result, so
	 * selections made while the error dialog is up start no new requests.
	 */
	private boolean halt = false;

	/**
	 * Builds the dialog that onResultReceived shows on failure. Its first button shows the wait
	 * dialog again and calls SessionManager.retry(); its second button cancels the dialog and
	 * closes this screen.
	 */
	private void createRetryDialog() {
		alert = new ErrorDialog(this,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SearchCityOrZipCodeActivity.this.showWaitingDialog();
						SessionManager.instance().retry();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						SearchCityOrZipCodeActivity.this.finish();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		switch (keyCode) {

		// Back always goes to StoreListActivity with the ChangeStore flag and finishes this
		// screen, consuming the key; cancelling the wait dialog also ends up here.
		case KeyEvent.KEYCODE_BACK:
			Intent selectRetailerActivity = new Intent(this,
					StoreListActivity.class);
			selectRetailerActivity.putExtra("ChangeStore", changeStore);
			startActivity(selectRetailerActivity);
			finish();

			processed = true;
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Started without extras, the screen behaves as if ChangeStore were false.
		final Bundle intentExtras = this.getIntent().getExtras();
		if (intentExtras != null) {
			changeStore = intentExtras.getBoolean("ChangeStore", false);
		} else {
			changeStore = false;
		}

		// The dialog must exist before any request is sent, because a failed result calls
		// alert.show().
		createRetryDialog();
		setContentView(R.layout.search_city_or_zip_code_screen);
		setTitle("Find a retail print destination");

		enterZip = (EditText) findViewById(R.id.enter_zip);
		selectStateText = (TextView) findViewById(R.id.selectStateText);
		enterZipText = (TextView) findViewById(R.id.enterZipText);
		selectState = (Spinner) findViewById(R.id.select_state);
		selectCity = (Spinner) findViewById(R.id.select_city);
		selectCountry = (Spinner) findViewById(R.id.select_country);
		search = (Button) findViewById(R.id.search);
		// An exception thrown here is only logged, and no result then arrives to dismiss the wait
		// dialog.
		try {
			showWaitingDialog();
			this.currentState = AggregatorServiceManager.QUERY_COUNTRIES;
			AggregatorServiceManager.instance().QueryCountries(this);
		} catch (Exception e) {
			Log.e("SearchCityOrZipCodeActivity", "", e);
		}

		/***********************************************************************
		 * selectCountry spinner
		 **********************************************************************/
		selectCountry
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adaptView,
							View view, int position, long arg3) {
						try {
							if (!halt) {
								// Skipped while the country list is still loading
								// (QUERY_COUNTRIES). A country change clears the city list and
								// requests that country's provinces.
								if (currentState != AggregatorServiceManager.QUERY_COUNTRIES) {
									updateCountrySpecificLabels();
									showWaitingDialog();
									currentState = AggregatorServiceManager.QUERY_STATES;
									// The position indexes the country list directly, with no
									// minus-one offset, because the country adapter is built
									// straight from getCountryNames().
									selectedCountryAbb = aggMgr.getCountries()
											.getCountryAbbrevioation(position);
									AggregatorServiceManager
											.instance()
											.QueryProvinces(
													SearchCityOrZipCodeActivity.this,
													selectedCountryAbb);

								}
							}
						} catch (Exception e) {
							Log.e("SearchCityOrZipCodeActivity", "", e);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		/***********************************************************************
		 * selectState spinner
		 **********************************************************************/
		selectState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adaptView, View view,
					int position, long arg3) {
				try {
					if (!halt) {
						// Position 0 is a placeholder row, so the state list is read at position -
						// 1; for example, picking row 3 reads the state at index 2.
						if (position != 0) {
							showWaitingDialog();
							currentState = AggregatorServiceManager.QUERY_CITIES;
							selectedStateName = aggMgr.getStates()
									.getStateName(position - 1);
							selectedStateAbb = aggMgr.getStates()
									.getStateAbbrevioation(position - 1);
							AggregatorServiceManager.instance().QueryCities(
									SearchCityOrZipCodeActivity.this,
									selectedStateAbb, selectedCountryAbb);
						}
					}
				} catch (Exception e) {
					Log.e("SearchCityOrZipCodeActivity", "", e);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		/***********************************************************************
		 * selectCity spinner
		 **********************************************************************/
		selectCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adaptView, View view,
					int position, long arg3) {
				try {
					if (!halt) {
						if (position != 0) {
							// Only stores the name and sends no request; the search button uses it
							// later.
							selectedCityName = aggMgr.getCities().getCityName(
									position - 1);
						}
					}
				} catch (Exception e) {
					Log.e("SearchCityOrZipCodeActivity", "", e);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		search.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A non-empty postal code wins over the spinners; otherwise both the state and the
				// city spinner must be past their placeholder row before the city search runs.
				if (!enterZip.getText().toString().contentEquals("")) {
					searchByZip();
				} else {
					if (selectState.getSelectedItemPosition() == 0) {
						Toast.makeText(SearchCityOrZipCodeActivity.this,
								"Please select state.", Toast.LENGTH_LONG)
								.show();
					} else if (selectCity.getSelectedItemPosition() == 0) {
						Toast.makeText(SearchCityOrZipCodeActivity.this,
								"Please select city.", Toast.LENGTH_LONG)
								.show();
					} else {
						searchByCity();
					}
				}
			}
		});

	}

	/**
	 * QUERY_STORES sends the result to gotoStoresList.
	 */
	private void searchByCity() {
		showWaitingDialog();
		currentState = AggregatorServiceManager.QUERY_STORES;
		AggregatorServiceManager.instance().QueryStoresByCity(this,
				selectedCityName, selectedStateAbb, selectedCountryAbb,
				30);
	}

	private void searchByZip() {
		showWaitingDialog();
		currentState = AggregatorServiceManager.QUERY_STORES;
		// The text is sent as typed, so input made only of spaces counts as non-empty and still
		// goes to the postal-code search.
		String zip = enterZip.getText().toString();
		AggregatorServiceManager.instance().QueryStoresByZipCode(this, zip,
				30);
	}

	/**
	 * Opens the store list with CityOrZip set to true and passes ChangeStore through, then
	 * finishes this screen.
	 */
	private void gotoStoresList() {
		Intent selectRetailerActivity = new Intent(this, StoreListActivity.class);
		selectRetailerActivity.putExtra("CityOrZip", true);
		selectRetailerActivity.putExtra("ChangeStore", changeStore);
		startActivity(selectRetailerActivity);
		finish();
	}

	/**
	 * Resets the city spinner to its single "Select city" row, keeping position 0 a placeholder
	 * that the city listener ignores. Labels and hint change only for "CA" and "US"; any other
	 * country keeps whatever labels were already shown.
	 */
	private void updateCountrySpecificLabels() {
		/* initialize the city menu with 'Select city' */
		String[] t = { "Select city" };
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, t);
		adapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectCity.setAdapter(adapter2);

		int index = selectCountry.getSelectedItemPosition();
		try {
			if ("CA".contentEquals(aggMgr.getCountries()
					.getCountryAbbrevioation(index))) {
				selectStateText.setText(R.string.CANADA_setup_state_search);
				enterZipText.setText(R.string.CANADA_setup_zip_search);
				enterZip.setHint(R.string.CANADA_setup_zip_search_hint);
			} else if ("US".contentEquals(aggMgr.getCountries()
					.getCountryAbbrevioation(index))) {
				selectStateText.setText(R.string.USA_setup_state_search);
				enterZipText.setText(R.string.USA_setup_zip_search);
				enterZip.setHint(R.string.USA_setup_zip_search_hint);
			}
		} catch (Exception e) {
			Log.e("SearchCityOrZipCodeActivity", "", e);
		}
	}

	/**
	 * One dialog is created lazily and reused, so later calls only show it again; it stays
	 * cancellable so the user can abort a pending request.
	 */
	private void showWaitingDialog() {
		if (pd == null) {
			String message = this.getResources().getString(R.string.please_wait);
			pd = ProgressDialog.show(this, null, message, true);

			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					SessionManager.instance().cancel();
					SearchCityOrZipCodeActivity.this.onKeyDown(
							KeyEvent.KEYCODE_BACK, new KeyEvent(
									KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			});
		} else {
			pd.show();
		}
	}

	/**
	 * Every result dismisses the wait dialog first. An Exception result turns halt on and shows
	 * the retry dialog. An exception thrown while building an adapter also shows the dialog but
	 * leaves halt false.
	 */
	public void onResultReceived(Object result) {
		if (pd != null) {
			pd.dismiss();
		}

		if (result instanceof Exception) {
			Log.e("SearchCityOrZipCodeActivity", "", (Exception) result);
			halt = true;
			alert.show();
		} else {
			halt = false;
			try {
				switch (currentState) {
				case AggregatorServiceManager.QUERY_STORES: // display back StoreList screen
					gotoStoresList();
					break;
				case AggregatorServiceManager.QUERY_COUNTRIES: // update select Country menu
					// This must be set before setAdapter. When the spinner reports its first
					// selection, the country listener must not see QUERY_COUNTRIES, so the first
					// country's provinces load at once.
					currentState = -1;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, aggMgr
									.getCountries().getCountryNames());
					adapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					selectCountry.setAdapter(adapter);
					break;
				case AggregatorServiceManager.QUERY_STATES: // update Province menu
					// Province names are fetched for selectedCountryAbb, the country whose request
					// produced this result.
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, aggMgr
									.getStates().getStateNames(
											selectedCountryAbb));
					adapter1
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					selectState.setAdapter(adapter1);
					break;
				case AggregatorServiceManager.QUERY_CITIES: // update City menu
					ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, aggMgr
									.getCities().getCityNames());
					adapter2
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					selectCity.setAdapter(adapter2);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e("SearchCityOrZipCodeActivity", "", e);
				alert.show();
			}
		}
	}

	/**
	 * Shares its id with LegalNoticeActivity's constant, and both activities open
	 * LegalNoticeActivity for it.
	 */
	private static final int ABOUT_ID = LegalNoticeActivity.LEGAL_NOTICE_ID;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		menu.add(0, ABOUT_ID, 0, R.string.about).setIcon(
			android.R.drawable.ic_menu_help);
		
		// The || short-circuits on true, so the method always returns true and the superclass
		// method is not invoked.
		result = true || super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case ABOUT_ID:
			Intent legalNoticeIntent = new Intent(this, LegalNoticeActivity.class);
			this.startActivity(legalNoticeIntent);

			break;
		}

		// The superclass handler runs for every item, including after the about screen has been
		// started.
		result = super.onMenuItemSelected(featureId, item);

		return result;
	}
}
