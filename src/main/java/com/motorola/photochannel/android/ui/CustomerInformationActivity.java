/*
 * Collects the customer's first name, last name, phone number and email, plus a membership number
 * when the selected store's retailer requires one, then logs the user in through SessionManager
 * and moves on to PrintQuantityActivity. onCreate starts session creation at once behind a wait
 * dialog, and prefills the fields from saved preferences or from the device. Session creation and
 * login both report back through onResultReceived, which branches on currentState. currentState is
 * set just before each request starts. An exception result shows a retry dialog whose Retry button
 * asks SessionManager to retry. Back, or cancelling the wait dialog, returns to
 * StoreDetailAndSelectionActivity.
 */
package com.motorola.photochannel.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SessionManager;

public class CustomerInformationActivity extends Activity implements View.OnClickListener,ResultReceiver {

	/**
	 * onClick checks these four fields for empty text, and rememberMe stores their values.
	 */
	private EditText firstName,lastName;

	private EditText phoneNumber;

	private EditText email;
	
	private Button continueButton;

	private SharedPreferences loginPrefs;

	/**
	 * These are the keys under which rememberMe stores the last submitted values and
	 * restoreIfUserRemembered reads them back. HAS_LOGGED marks that a saved set exists.
	 */
	private static final String EMAIL = "email";

	private static final String PHONE_NUMBER = "phoneNumber";

	private static final String LAST_NAME = "lastName";

	private static final String FIRST_NAME = "firstName";

	private static final String HAS_LOGGED = "hasLogged";

	/**
	 * pd is created on the first showWaitingDialog call and reused after that, so its cancel
	 * listener is attached only once.
	 */
	private ProgressDialog pd;

	/**
	 * CREATE_SESSION while session creation is pending, LOGIN_USER_STATE while login is pending.
	 * onResultReceived branches on it, so it must be set before each request starts.
	 */
	private int currentState;

	private AlertDialog alert;
	private ImageView loginScreenImage;
	private AggregatorServiceManager aggMgr=AggregatorServiceManager.instance();

    /**
     * Stays false unless the lookup in onCreate succeeds and returns true. It controls whether the
     * membership views are made visible, whether onClick requires the field, and whether loginUser
     * sends a membership id.
     */
    private boolean membershipRequired= false;

	private EditText membershipNumberValue;

	private TextView membershipNumberText;

	private ImageView separator;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back replaces this screen with the store selection screen and reports the key as
        // handled. Every other key goes to the default handling.
        boolean b = true;
        switch (keyCode) {        
        case KeyEvent.KEYCODE_BACK:
        	 Intent intent = new Intent(CustomerInformationActivity.this,
        			 StoreDetailAndSelectionActivity.class);
			startActivity(intent); 
			finish(); 
            break;
		default:
		     b = super.onKeyDown(keyCode, event);
            break;
        }
		return b;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_information_screen);
		setTitle("Enter Your Information");
		try{
	    	  // If there is no selected store or the lookup throws, the exception is only printed
	    	  // and membershipRequired stays false.
	    	  membershipRequired = aggMgr.membershipRequire(aggMgr.getSelectedStore().getRetailerId());
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }
        firstName = (EditText) findViewById(R.id.name);
        lastName =(EditText)findViewById(R.id.lastname);
        phoneNumber = (EditText) findViewById(R.id.phone);
        email = (EditText) findViewById(R.id.email);
        separator=(ImageView)findViewById(R.id.separator);
		membershipNumberText = (TextView)findViewById(R.id.membershipNumberText);
		membershipNumberValue = (EditText)findViewById(R.id.membershipNumberValue);
		continueButton = (Button)findViewById(R.id.loginSubmitButton);
		continueButton.setOnClickListener(this);
		if(membershipRequired){
			separator.setVisibility(View.VISIBLE);
			membershipNumberText.setVisibility(View.VISIBLE);
			membershipNumberValue.setVisibility(View.VISIBLE);
			String membershipLabel= null;
			try {
				membershipLabel = aggMgr.getMembershipLabel(aggMgr.getSelectedStore().getRetailerId());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// When the label lookup fails or returns null, the membership views keep the text they
			// have from the layout.
			if(membershipLabel!=null){
				membershipNumberText.setText(membershipLabel);
				membershipNumberValue.setHint(membershipLabel);
			}
			
		}
		loginScreenImage=(ImageView)findViewById(R.id.loginScreenImage);
		// A failed image lookup is only logged, and the ImageView keeps whatever the layout gave
		// it.
		try{
			String retailerId =AggregatorServiceManager.instance().getSelectedStore().getRetailerId();
			loginScreenImage.setImageResource(AggregatorServiceManager.instance().getRetailerImage(retailerId));
		}catch(Exception e){
			Log.e("CustomerInformationActivity:onCreate", "",e);
		}

		// createSession sets CREATE_SESSION and shows the wait dialog. restoreIfUserRemembered sets
		// loginPrefs, which rememberMe needs; onCreate runs it before the button can be clicked.
		createSession();
		createRetryDialog();
		restoreIfUserRemembered();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loginSubmitButton:
				// A field counts as empty only when its text is exactly "", so a field holding
				// only spaces passes. The membership field is checked only when membershipRequired
				// is true; if it is false, a blank membership field still lets loginUser run.
				if(firstName.getText().toString().equals("") || lastName.getText().toString().equals("") || phoneNumber.getText().toString().equals("") || email.getText().toString().equals("") || (membershipRequired && (membershipNumberValue.getText().toString().equals("")))){
					Toast.makeText(CustomerInformationActivity.this, "All fields are required", Toast.LENGTH_LONG).show();
				}else{
					loginUser();
				}
				break;
		}
	}



	private void createSession() {
		try {
			// The dialog is shown and the state is set before the request starts, so a result that
			// comes back already finds currentState set to CREATE_SESSION.
			showWaitingDialog();
			currentState = SessionManager.CREATE_SESSION;
			SessionManager.instance().CreateSession(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the dialog once, and onResultReceived shows it for any exception result. It cannot be
	 * cancelled, so the user must pick a button. "Change user info" only closes it, which leaves
	 * the form ready to edit and submit again.
	 */
	private void createRetryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Login failed! Retry?").setCancelable(false)
			.setPositiveButton("Retry",	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showWaitingDialog();
					// currentState is not changed here, so the retried request's result goes down
					// the same branch of onResultReceived as the failed one.
					SessionManager.instance().retry();
				}
			}).setNegativeButton("Change user info", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		alert = builder.create();
		alert.setTitle("Error");		
	}

	private void ShowToast(String msg) {
	}

	private void showWaitingDialog() {
		if (pd == null) {
			String pleaseWait = getResources().getString(R.string.please_wait);
			pd = ProgressDialog.show(this, null, pleaseWait, true);
			pd.setCancelable(true);
			// Cancelling the dialog routes through onKeyDown, so it leaves the screen exactly as
			// the Back key does.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				public void onCancel(DialogInterface arg0) {
					// Cancelling drops the pending SessionManager request and then leaves as Back
					// does.
					SessionManager.instance().cancel();
					onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_BACK));
				}
			});			
		} else {
			pd.show();
		}
	}

	private void loginUser() {
		try {
			// The state must be LOGIN_USER_STATE before LoginUser is called, so that a successful
			// result opens PrintQuantityActivity instead of being treated as session creation.
			showWaitingDialog();
			currentState = SessionManager.LOGIN_USER_STATE;
			
			String _firstName = firstName.getText().toString();
			String _lastName = lastName.getText().toString();
			String _phoneNumber = phoneNumber.getText().toString();
			String _email = email.getText().toString();
			// The retailer id comes from the store chosen on the previous screen. The membership
			// id stays null unless it is required.
			String _retailerId =AggregatorServiceManager.instance().getSelectedStore().getRetailerId();
			String _membershipId = null;
			if(membershipRequired){
				_membershipId = membershipNumberValue.getText().toString();
			}
			SessionManager.instance().LoginUser(this, _firstName, _lastName, _phoneNumber, _email,_retailerId,_membershipId);
			// The values are saved right after the request is started, whatever its outcome. The
			// membership number is not saved.
			rememberMe(_firstName, _lastName, _phoneNumber,_email);
		} catch (Exception e) {
			ShowToast("Failed to login user!: "+e.getMessage());
			Log.d("Login Exception", "", e);
		}
	}

	private void rememberMe(String _firstName, String _lastName,String _phoneNumber, String _email) {
		SharedPreferences.Editor e = loginPrefs.edit();
		e.putBoolean(HAS_LOGGED, true);
		e.putString(FIRST_NAME, _firstName);
		e.putString(LAST_NAME, _lastName);
		e.putString(PHONE_NUMBER, _phoneNumber);
		e.putString(EMAIL, _email);
		e.commit();
	}

	/**
	 * Saved values take precedence. The device phone number and account name are used only when
	 * nothing has been saved yet.
	 */
	private void restoreIfUserRemembered() {
		loginPrefs = getSharedPreferences("photochannelLoginPrefs",
                Context.MODE_PRIVATE);
        boolean hasLogged = loginPrefs.getBoolean(HAS_LOGGED, false);
        if (hasLogged) {
        	String _firstName = loginPrefs.getString(FIRST_NAME, "");
        	String _lastName = loginPrefs.getString(LAST_NAME, "");
        	String _phone = loginPrefs.getString(PHONE_NUMBER, "");
        	String _email = loginPrefs.getString(EMAIL, "");
        	firstName.setText(_firstName);
        	lastName.setText(_lastName);
        	phoneNumber.setText(_phone);
        	email.setText(_email);
        } else {
            try {
        		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        		// A failure here is only logged and leaves the phone field as it is.
        		String _phone = tm.getLine1Number();
        		phoneNumber.setText(_phone);        		
        	} catch (Exception e) {
        		Log.d("Failed getting device phone number", e.getMessage());
        	}
    		
        	try {
        		AccountManager am = (AccountManager)getSystemService(Context.ACCOUNT_SERVICE);
        		Account[] accs = am.getAccounts();
        		// Only the name of the first account is used, whatever its type. With no accounts,
        		// the email field is left untouched.
        		if (accs.length > 0) {
        			String _email = accs[0].name;
        			email.setText(_email);
        		}
        	} catch (Exception e) {
        		Log.d("Failed getting device first email address", e.getMessage());
        	}
    	}
	}


	/**
	 * The wait dialog is dismissed first for every result. An Exception result shows the retry
	 * dialog. Any other result is handled by the current state: after a login it opens
	 * PrintQuantityActivity and closes this screen; after session creation it does nothing
	 * further, so the user can fill in the form.
	 */
	public void onResultReceived(Object result) {
		if(pd != null)
			pd.dismiss();
		if (result instanceof Exception) {
			Log.e("CustomerInformationActivity","",((Exception)result));
			alert.show();
		}
			
		else {
			switch (currentState) {
			case SessionManager.LOGIN_USER_STATE:
				ShowToast(result.toString());
				Intent i = new Intent(this,PrintQuantityActivity.class);
				startActivity(i);
				finish();
				break;
			case SessionManager.CREATE_SESSION:
				ShowToast(result.toString());
				break;
			}			
		} 
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Boolean rc = false;
        MenuItem item;
        
        // The About item's id must match the case in onMenuItemSelected. rc is always true, so the
        // menu is always shown.
        item = menu.add(0, LegalNoticeActivity.LEGAL_NOTICE_ID, 0, R.string.about);
        item.setIcon(android.R.drawable.ic_menu_help);
        
        rc = true;
        return rc ? true : super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The About item opens LegalNoticeActivity, and the event is still passed on to the default
     * handling.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case LegalNoticeActivity.LEGAL_NOTICE_ID:
            	Intent i = new Intent(this,LegalNoticeActivity.class);
    			startActivity(i);
                break;
             
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
