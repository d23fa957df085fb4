/*
 * Runs the client side of a checkout flow as a single state machine over WebServiceManager's
 * asynchronous calls. Each public request stores its caller as globalReceiver, sets currentState
 * and starts one call. WebServiceManager answers through onResultReceived, which uses currentState
 * to decide what to keep (session id, user id, order id, pending order) and whom to notify.
 * CreateSession must run first, because it loads the SharedPreferences that password, session and
 * promise-time handling use. Only one request can be pending: a new request overwrites the
 * receiver and state of one still waiting.
 */
package com.motorola.photochannel.android.soap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionManager implements ResultReceiver {

	// State machine values
	public static final int USER_EXISTS_STATE = 10;
	public static final int LOGIN_USER_STATE = 11;
	public static final int SET_STORE = 12;
	public static final int SET_BILLING_ADDRESS = 13;
	public static final int CREATE_ORDER = 14;
	public static final int ORDER_COMPLETE = 15;
	public static final int CREATE_SESSION = 16;
	public static final int GET_PENDING_ORDER = 17;
	
	private static final String SESSION_TAG = "sessionId";
	private static final String USERID_TAG = "userId";
	private static final String SESSION_CREATE_TIME = "sessionCreateTime";
	private static final String PASSWORD_TAG = "password";
	// 1 hour 45 minutes in milliseconds
	private static final long HOUR_AND_45_MS = 6300000L;

	private final static SessionManager instace = new SessionManager();

	private String sessionId = "";
	private String userId = "";
	private String retailerId = "";
	private boolean isLogged = false;
	private WebServiceManager webServiceManager;
	private ResultReceiver globalReceiver;
	private int currentState;
	private String _firstName;
	private String _lastName;
	private String _email;
	private String _phone;
	/**
	 * The underscore-prefixed fields hold LoginUser's arguments for the second login step and for
	 * SetBillinigAddress. They stay null until LoginUser runs, and _retailerId is independent of
	 * retailerId, which only setRetailerID sets.
	 */
	private String _retailerId;
	private String _mID;
	private ProgressDialog pd;
	private Context mCtx;
	private SharedPreferences sessionPrefs;
	private long sessionCreateTime;
	// The state of the call that waits for a renewed session, 0 when none waits.
	private int stateAfterSession;
	private boolean initialized = false;
	private PendingOrderInfo pendingOrderInfo;
	
	private String orderId = "";

	/**
	 * Private Constructor
	 */
	private SessionManager() {
		
		webServiceManager = WebServiceManager.instance();
	}

	/**
	 * Runs once per process, on the first CreateSession, loading the stored session id, user id
	 * and creation time. With no stored time it reads 0, so the session counts as expired.
	 */
	private void init(){
		
		sessionCreateTime = sessionPrefs.getLong(SESSION_CREATE_TIME, 0);
		sessionId = sessionPrefs.getString(SESSION_TAG, "");
		userId = sessionPrefs.getString(USERID_TAG, "");
		initialized = true;
	}
	
	/**
	 * Generate static instance of the session manager
	 * 
	 * @return static instance of session manager
	 */
	public static SessionManager instance() {
		return instace;
	}

	// -------------
	// Logic code
	// -------------
	private void createNewSession() {
		currentState = CREATE_SESSION;
		webServiceManager.InitSession(this);

	}

	public void retry(){
		webServiceManager.retryLastCall();
	}
	
	public void cancel(){
		webServiceManager.cancelLastCall();
	}
	
	private boolean hasSessionExpired() {
		// The comparison is strictly greater: a session exactly 6,300,000 ms old is still used,
		// while one a millisecond older is renewed.
		return ((new Date().getTime() - sessionCreateTime) > HOUR_AND_45_MS);
	}

	public void CreateSession(Context ctx) throws Exception {
		// The Context must also implement ResultReceiver, or this cast throws ClassCastException
		// before anything is stored.
		globalReceiver = (ResultReceiver) ctx;
		mCtx = ctx;
		sessionPrefs = mCtx.getSharedPreferences("photochannelSessionPrefs", Context.MODE_PRIVATE);
		if(!initialized){
			init();
		}
		// Cleared so the CREATE_SESSION reply goes to this context rather than resuming a held
		// call.
		stateAfterSession = 0;
		createNewSession();
	}

	public boolean isLogged() {
		return this.isLogged;
	}

	public void logout() {
		isLogged = false;
	}

	public void LoginUser(ResultReceiver receiver, String firstName,
			String lastName, String phone, String email, String retailerId, String mID)
			throws Exception {
		globalReceiver = receiver;

		_email = email;
		_phone = phone;
		_firstName = firstName;
		_lastName = lastName;
		_retailerId = retailerId;
		_mID=mID;
		currentState = USER_EXISTS_STATE;
		// currentState is set before getSessionId runs as an argument, so a renewal started there
		// saves USER_EXISTS_STATE to resume after it.
		webServiceManager.UserExists(this, retailerId, getSessionId(), _phone);
	}

	/**
	 * Runs from onResultReceived once UserExists answers: an existing user logs in and a new one
	 * is created. Both paths use this install's password and reply under LOGIN_USER_STATE.
	 */
	private void loginUserSecondPart(boolean userExists) throws Exception {
		currentState = LOGIN_USER_STATE;
		if (userExists) {
			webServiceManager.LoginUser(this, _retailerId, getSessionId(),
					_phone, getPassword());
		} else {
			webServiceManager.CreateNewUserWithMID(this, _retailerId, getSessionId(), _phone, getPassword(), _firstName, _lastName, _mID);
		}
	}

	/**
	 * The password of this install's users, made once, so that no two installs share one.
	 */
	private String getPassword() {
		String password = sessionPrefs.getString(PASSWORD_TAG, "");
		if (password.equals("")) {
			// 130 random bits in base 32 give at most 26 characters, and commit stores the result
			// so later logins reuse the same password.
			password = new BigInteger(130, new SecureRandom()).toString(32);
			sessionPrefs.edit().putString(PASSWORD_TAG, password).commit();
		}
		return password;
	}

	public void CreateAccount(ResultReceiver receiver, String username,
			String password, String firstname, String lastname, String retailerId)
			throws Exception {

		globalReceiver = receiver;

		// Shares LOGIN_USER_STATE, so a successful reply marks the user logged in and stores the
		// returned user id, as for LoginUser.
		currentState = LOGIN_USER_STATE;
		webServiceManager.CreateNewUser(this, retailerId, getSessionId(),
				username, password, firstname, lastname);
	}

	public void SetStoreID(ResultReceiver receiver, String storeId) {
		globalReceiver = receiver;

		currentState = SET_STORE;
		// userId is the value stored by a LOGIN_USER_STATE reply; until one arrives it stays as
		// loaded from preferences, or empty.
		webServiceManager.SetStoreID(this, getSessionId(), userId, storeId);
	}

	public void CreateOrder(ResultReceiver receiver) throws Exception {
		globalReceiver = receiver;
		currentState = CREATE_ORDER;
		webServiceManager.CreateOrder(this, getSessionId(), userId);
	}

	public final PendingOrderInfo getPendingOrderInfo() {
		return pendingOrderInfo;
	}

	public void GetPendingOrder(ResultReceiver receiver) {
		globalReceiver = receiver;
		currentState = GET_PENDING_ORDER;
		webServiceManager.GetPendingOrder(this, getSessionId(), userId);
	}

	public void SetOrderComplete(ResultReceiver receiver) {
		globalReceiver = receiver;
		currentState = ORDER_COMPLETE;
		// orderId comes from the last CREATE_ORDER reply, so CreateOrder must have answered first;
		// before that it is empty.
		webServiceManager.SetOrderUploadComplete(this, getSessionId(), userId,
				orderId);
	}
	
	public void GetOrderPromiseTime(ResultReceiver receiver)
	{
		globalReceiver = receiver;
		currentState = GET_ORDER_PROMISE_TIME;
		webServiceManager.GetOrderPromiseTime(this, getSessionId(), userId,
				orderId);
	}

	

	public void SetBillinigAddress(ResultReceiver receiver) throws Exception {
		globalReceiver = receiver;
		currentState = SET_BILLING_ADDRESS;

		webServiceManager.SetBillingAddress(this, getSessionId(), userId,
				_email, _firstName, _lastName, _phone);
	}

	/**
	 * An expired session is renewed first: the caller's call is held, then sent with the new id.
	 */
	public String getSessionId() {
		// Callers must set currentState before calling this. An expired session copies
		// currentState into stateAfterSession, and createNewSession then overwrites currentState
		// with CREATE_SESSION.
		if(hasSessionExpired()){
			stateAfterSession = currentState;
			createNewSession();
			webServiceManager.holdNextCall();
		}
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getRetailerID() {
		return retailerId;
	}

	public void setRetailerID(String rId) {
		retailerId = rId;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * This value is kept distinct from 10 to 17 and from 0, since 0 in stateAfterSession means no
	 * call is waiting for a renewed session.
	 */
	public static final int GET_ORDER_PROMISE_TIME = 8;
			
	public void onResultReceived(Object result) {
		//Send exceptions directly back to the client.
		if (result instanceof Exception) {
			globalReceiver.onResultReceived(result);
		} else {
			try {
				SimpleDateFormat sdfIn = null;
				SimpleDateFormat sdfOut = null;
				
				// A reply that arrives in a state with no case here is forwarded to no one.
				switch (currentState) {
				case CREATE_SESSION:
					sessionId = result.toString();
					sessionCreateTime = new Date().getTime();
					SharedPreferences.Editor e = sessionPrefs.edit();
					e.putString(SESSION_TAG, sessionId);
					e.putLong(SESSION_CREATE_TIME, sessionCreateTime);
					e.commit();
					if (stateAfterSession != 0) {
						// a renewal: the held call's reply goes to its caller
						currentState = stateAfterSession;
						stateAfterSession = 0;
						webServiceManager.sendHeldCall(sessionId);
						break;
					}
					globalReceiver.onResultReceived(result);
					break;
					
				case USER_EXISTS_STATE:
					// Only the exact text "true" counts as an existing user. This reply is not
					// forwarded; the login continues with a second call instead.
					loginUserSecondPart(result.toString().contentEquals("true"));
					break;

				case LOGIN_USER_STATE:
					isLogged = true;
					userId = result.toString();
					globalReceiver.onResultReceived(result);
					break;

				case SET_STORE:
					globalReceiver.onResultReceived(result);
					break;

				case SET_BILLING_ADDRESS:
					
					globalReceiver.onResultReceived(result);
					break;

				case CREATE_ORDER:
					orderId = result.toString();
					globalReceiver.onResultReceived(result);
					break;

				case GET_PENDING_ORDER:
					pendingOrderInfo = new PendingOrderInfo((SoapObject) result);
					// The receiver gets the raw SoapObject, while the parsed form stays available
					// through getPendingOrderInfo.
					globalReceiver.onResultReceived(result);
					break;
				case ORDER_COMPLETE:
					globalReceiver.onResultReceived(result);
					break;
				case GET_ORDER_PROMISE_TIME:
					String resultString = result.toString();
					// Parses the server's ISO-style local time and stores a long-form text under
					// OrderPromiseDate in the session preferences, while the receiver still gets
					// the unformatted result. Both formats use the device's default locale and
					// time zone.
					sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date date = sdfIn.parse(resultString);
					Log.d("Session Manager: getOrderPromiseTime ", " original: " + resultString);
					Log.d("Session Manager: getOrderPromiseTime ", date.toString());
					sdfOut = new SimpleDateFormat("EEEE, MMMMM d yyyy 'at' hh:mm aa");
					resultString = sdfOut.format(date);
					Log.d("Session Manager: getOrderPromiseTime ", " parsed: " + resultString);
					SharedPreferences.Editor e1 = sessionPrefs.edit();
						e1.putString("OrderPromiseDate", resultString);
						e1.commit();
					globalReceiver.onResultReceived(result);
					break;
				}
			} catch (Exception e) {
				// Failures while handling a reply, such as an unparsable promise time, reach the
				// receiver as the Exception itself.
				globalReceiver.onResultReceived(e);
			}
		}
	}
}
