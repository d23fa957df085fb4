/*
 * Wraps a set of SOAP operations for the PNI order service and the aggregator service behind one
 * shared instance, either answering through an AsyncTask or blocking the caller. Each asynchronous
 * public method stores its receiver in globalReceiver, builds a SoapObject request and passes it
 * to executeAsyncCall. That method packs the request into TaskParams and starts a
 * WebServiceCallTask. The task's doInBackground runs issueWebServiceCall, and onPostExecute hands
 * the reply to broadcastStatus, which checks the status block and delivers either an Exception or
 * the expected property. The last call can be rerun or cancelled, and the next call can be parked
 * until a session id is supplied.
 */
package com.motorola.photochannel.android.soap;

import android.os.AsyncTask;
import android.util.Log;

import com.motorola.photochannel.android.soap.ksoap2.HttpTransportSE;
import com.motorola.photochannel.android.soap.ksoap2.SoapFault;
import com.motorola.photochannel.android.soap.ksoap2.SoapObject;
import com.motorola.photochannel.android.soap.ksoap2.SoapPrimitive;
import com.motorola.photochannel.android.soap.ksoap2.SoapSerializationEnvelope;

/**
 * The receiver, last call, held call and current task are plain fields shared by every caller of
 * the one instance, with no locking. AsyncTask.execute has to be called on the main thread, so the
 * asynchronous methods, retryLastCall and sendHeldCall belong there too.
 */
public class WebServiceManager {
	
	/**
	 * Created eagerly, and the constructor is private, so instance() always returns this same
	 * object.
	 */
	private static final WebServiceManager instance = new WebServiceManager();

	private static final String PNI_NAMESPACE = "http://photochannel.com/webservices";
	private static final String AGGREGATOR_NAMESPACE = "http://pnimedia.com/";
	
	/**
	 * Base for PNI calls that use the plain URL. setPNI_URL replaces it and derives PNI_URL_SECURE
	 * from it.
	 */
	private String PNI_URL = "http://orders.staging.example/OrderWebService/";
	private String PNI_URL_SECURE = "https://orders.staging.example/OrderWebService/";
	
	/**
	 * Only PNI_URL_SECURE is derived. When url does not start with https at index 0, its first
	 * four characters are dropped and https is put in front, so http:X becomes https:X. When url
	 * does start with https, it is used as is for both fields. url must be at least four
	 * characters long for the substring.
	 */
	public void setPNI_URL(String url) {
		PNI_URL = url;
		String prefix = HTTPS;
		int startPosOfHTTPS = PNI_URL.indexOf(prefix);
		boolean isHTTPS = false;
		if (startPosOfHTTPS == 0)
			isHTTPS = true;
		if (isHTTPS == false)
			PNI_URL_SECURE = prefix + PNI_URL.substring(4);
		else
			PNI_URL_SECURE =  url;
	}
	
	/**
	 * When non-null, this overrides both aggregator URLs returned by the getters. Setting it back
	 * to null restores the fixed constants.
	 */
	private String aggreagtorDebugUrl;
	
	public void setAggreagtorDebugUrl(String aggreagtorDebugUrl) {
		this.aggreagtorDebugUrl = aggreagtorDebugUrl;
	}
	public static final String AGGREGATOR_URL_PLAIN = "http://aggregator.example/AggregationService/";
	public static final String AGGREGATOR_URL_SECURE = "https://aggregator.example/AggregationService/";
	public static final String AGGREGATOR_DEBUG_URL = "http://203.0.113.9/aggregatorService/";
	public static final String HTTPS = "https";
	
	/**
	 * Sent as clientAppKey by InitSession.
	 */
	private static final String APP_KEY = "YOUR_CLIENT_APP_KEY";
	
	/**
	 * Carries one call's outcome from doInBackground to broadcastStatus. When exception is set,
	 * result is never read.
	 */
	private class AsyncResult {
		ResultReceiver receiver;
		SoapObject result;
		String expectedTag;
		Exception exception;
		String expectedResultString;
	}
	
	/**
	 * Holds everything needed to issue one asynchronous call. It is kept as lastCallMade or
	 * heldCall, so a rerun sends the very same request object with the same receiver.
	 */
	private class TaskParams {
		String asmx;
		SoapObject request;
		String url;
		String excpectedTag;
		String expectedResultString;
		boolean isPNIcall;
		ResultReceiver receiver;
	}

	
	/**
	 * Each asynchronous method sets this just before executeAsyncCall, which copies it into
	 * TaskParams at that moment. A later call therefore cannot redirect the reply of a call
	 * already under way.
	 */
	private ResultReceiver globalReceiver;
	/**
	 * The call that retryLastCall re-executes. It stays null until the first call that is not
	 * held.
	 */
	private TaskParams lastCallMade;
	// While a new session is awaited, the next call waits here for its id.
	private boolean holdNextCall;
	/**
	 * A single slot. If another call arrives after a new hold and before sendHeldCall, that call
	 * replaces the one parked here.
	 */
	private TaskParams heldCall;
	/**
	 * The most recently started task, and the only one cancelLastCall can reach.
	 */
	private WebServiceCallTask callTask;
	
	/**
	 * Fixed SoapObject trees shaped like list replies: two StoreInfo items, three City items, two
	 * Country items, three Province items and two RetailerPricing items. GetStore and
	 * GetCountryList answer from them without any network call.
	 */
	static private SoapObject testStoreObject, testCityObject, defaultCountryObject, testStateObject, pricingTestObject;
	static {
		testStoreObject = new SoapObject("", "StoresList");
		// item 1.
		SoapObject temp = new SoapObject("", "StoreInfo");
		temp.addProperty("RetailerID", "6");
		temp.addProperty("StoreID", "3018");
		temp.addProperty("Distance", "4.7");
		temp.addProperty("Address1", "Foo address");
		temp.addProperty("storeName", "Foo name");			
        temp.addProperty("country", "Foo country");	        
        temp.addProperty("state", "Foo state");
        temp.addProperty("city", "Foo city");
        temp.addProperty("Phone", "333-333-333");
        temp.addProperty("Longitude", "-80.79");
        temp.addProperty("Latitude", "41.25");
        testStoreObject.addProperty("StoreInfo", temp);
        // item 2. 
        SoapObject store2 = new SoapObject("", "StoreInfo");
        store2.addProperty("RetailerID", "6");
		store2.addProperty("StoreID", "3019");
		store2.addProperty("Distance", "2.5");
		// the remaining fields are set on item 1
		temp.addProperty("Address1", "Foo address");
		temp.addProperty("storeName", "Foo name");			
        temp.addProperty("country", "Foo country");	        
        temp.addProperty("state", "Foo state");
        temp.addProperty("city", "Foo city");
        temp.addProperty("Phone", "555-555-555");
        temp.addProperty("Longitude", "-80.79");
        temp.addProperty("Latitude", "41.25");
        testStoreObject.addProperty("StoreInfo", store2);
        
        // cities
        testCityObject = new SoapObject("", "cityList");
        // 1
        temp = new SoapObject("", "City");
        temp.addProperty("_cityName", "NY");
        testCityObject.addProperty("City", temp);
        // 2
        temp = new SoapObject("", "City");
        temp.addProperty("_cityName", "LA");
        testCityObject.addProperty("City", temp);
        // 3
        temp = new SoapObject("", "City");
        temp.addProperty("_cityName", "CHI");
        testCityObject.addProperty("City", temp);
        
        // countries
        defaultCountryObject = new SoapObject("", "countryList");
        // 1
        temp = new SoapObject("", "Country");
        temp.addProperty("CountryName", "USA");
        temp.addProperty("Abbreviation", "US");
        defaultCountryObject.addProperty("Country", temp);
        // 2
        temp = new SoapObject("", "Country");
        temp.addProperty("CountryName", "Canada");
        temp.addProperty("Abbreviation", "CA");
        defaultCountryObject.addProperty("Country", temp);
        
        // states
        testStateObject = new SoapObject("", "provinceList");
        // 1
        temp = new SoapObject("", "Province");
        temp.addProperty("_provinceID", "1");
        temp.addProperty("_provinceName", "NY");
        temp.addProperty("_abbreviation", "US");
        testStateObject.addProperty("Province", temp);
        // 2
        temp = new SoapObject("", "Province");
        temp.addProperty("_provinceID", "2");
        temp.addProperty("_provinceName", "California");
        temp.addProperty("_abbreviation", "CA");
        testStateObject.addProperty("Province", temp);
        // 3
        temp = new SoapObject("", "Province");
        temp.addProperty("_provinceID", "3");
        temp.addProperty("_provinceName", "Illinois");
        temp.addProperty("_abbreviation", "IL");
        testStateObject.addProperty("Province", temp);
        
        // pricing
        pricingTestObject = new SoapObject("", "retailerPricingList");
     	// 1
     	SoapObject tempPricing = new SoapObject("", "RetailerPricing");
     	tempPricing.addProperty("_retailerID", "6");
     	tempPricing.addProperty("_pricing", "2.30");
     	pricingTestObject.addProperty("RetailerPricing", tempPricing);
     	// 2
     	tempPricing = new SoapObject("", "RetailerPricing");
     	tempPricing.addProperty("_retailerID", "5");
     	tempPricing.addProperty("_pricing", "1.90");
     	pricingTestObject.addProperty("RetailerPricing", tempPricing);
	}
	
	/**
	 * Runs on the main thread from onPostExecute. An exception from the call is delivered
	 * unchanged. Otherwise the status block under expectedResultString is parsed, and a non-zero
	 * code is delivered as an Exception whose message is desc. Code 0 delivers the property named
	 * expectedTag, or the whole response when the tag is null. For example, a Login reply whose
	 * LoginResult has code 0 delivers its token property.
	 */
	private void broadcastStatus(AsyncResult response) {
		if (response.exception != null)
			response.receiver.onResultReceived(response.exception);
		else {
			// The response must hold a SoapObject under expectedResultString with code and desc
			// children, or this line throws before the receiver is reached.
			Status s = ParseStatus((SoapObject) response.result.getProperty(response.expectedResultString));
			
			if (s.code != 0) {
				response.receiver.onResultReceived(new Exception(s.desc));
			}
			else {
				Object o = (response.expectedTag == null) ? response.result : response.result.getProperty(response.expectedTag);
				response.receiver.onResultReceived(o);
			}
		}
	}
	
	/**
	 * Defaults isPNIcall to true, so the soapAction inserts a slash between the namespace and the
	 * method name.
	 */
	private void executeAsyncCall(String asmx, SoapObject request, String url, String expectedTag, String expectedResultString) {
		executeAsyncCall(asmx, request, url, expectedTag, expectedResultString, true);
	}

	/**
	 * When holdNextCall is set, the params are parked in heldCall and the flag is cleared. Only
	 * this one call waits, and no task starts. Otherwise the params become lastCallMade and a new
	 * task runs them.
	 */
	private void executeAsyncCall(String asmx, SoapObject request, String url, String expectedTag, String expectedResultString, boolean isPNIcall) {
		
		TaskParams params = new TaskParams();
		params.asmx = asmx;
		params.request = request;
		params.url = url;
		params.excpectedTag = expectedTag;
		params.expectedResultString = expectedResultString;
		params.isPNIcall = isPNIcall;
		params.receiver = globalReceiver;
		if (holdNextCall) {
			holdNextCall = false;
			heldCall = params;
			return;
		}
		lastCallMade = params;
		// A fresh task is needed every time, because an AsyncTask instance can execute only once.
		callTask = new WebServiceCallTask(this);
		callTask.execute(params);
	}
	
	private WebServiceManager() {}
	
	public static WebServiceManager instance() {
		return instance;
	}
	
	/**
	 * Both getters return the debug override when one is set, so plain and secure requests then go
	 * to the same address.
	 */
	public String getAggregatorServiceURLPlain() {
		return aggreagtorDebugUrl != null ? aggreagtorDebugUrl : AGGREGATOR_URL_PLAIN;
	}
	public String getAggregatorServiceURLSecure() {
		return aggreagtorDebugUrl != null ? aggreagtorDebugUrl : AGGREGATOR_URL_SECURE;
	}
	
	private class Status {
		public int code;
		public String desc;
	}
	
	/**
	 * Reads the code and desc children through toString and parses code as a decimal int. Every
	 * caller treats 0 as success and anything else as failure.
	 */
	private Status ParseStatus(SoapObject status) {
		Status s = new Status();
		
		s.code = Integer.parseInt(status.getProperty("code").toString());
		s.desc = status.getProperty("desc").toString();
		
		return s;
	}
	
	/**
	 * Reruns lastCallMade with the receiver and request object it captured, so any property
	 * changed on that request since, as sendHeldCall does, is what gets sent. An earlier call must
	 * have set lastCallMade.
	 */
	public void retryLastCall() {
		callTask = new WebServiceCallTask(this);
		callTask.execute(lastCallMade);
	}
	
	/**
	 * The next call is kept until sendHeldCall gives it the id of the session that is being created.
	 */
	public void holdNextCall() {
		holdNextCall = true;
	}
	
	/**
	 * Does nothing when no call is parked. Otherwise the parked call becomes lastCallMade before
	 * it is sent, so a later retryLastCall repeats it with the new session id.
	 */
	public void sendHeldCall(String sessionID) {
		if (heldCall != null) {
			// the session id is the first property of each order service request
			heldCall.request.setProperty(0, sessionID);
			lastCallMade = heldCall;
			heldCall = null;
			retryLastCall();
		}
	}
	
	/**
	 * cancel(true) may interrupt the background thread. AsyncTask then calls onCancelled instead
	 * of onPostExecute, so the receiver of a cancelled call is never notified. Nothing happens
	 * before any task has started.
	 */
	public void cancelLastCall() {
		if (callTask != null)
			callTask.cancel(true);
	}
	
	/**
	 * Runs one TaskParams off the main thread. The result comes back through onPostExecute, which
	 * forwards it to broadcastStatus.
	 */
	private class WebServiceCallTask extends AsyncTask<TaskParams, Integer, AsyncResult>
	{
		private WebServiceManager manager;
		/**
		 * Set by onCancelled. When it is already true, doInBackground neither stores nor logs the
		 * response.
		 */
		private boolean toStop;
		
		public WebServiceCallTask(WebServiceManager m) {
			this.manager = m;
			this.toStop = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected AsyncResult doInBackground(TaskParams... params)
		{
			// The receiver and tags are copied before the try, so a failing call still carries
			// them to broadcastStatus.
			AsyncResult res = new AsyncResult();
			res.expectedTag = params[0].excpectedTag;
			res.expectedResultString = params[0].expectedResultString;
			res.receiver = params[0].receiver;
			try {
				
				final int MAX_MESSAGE_SIZE = 100;
				// only the request name is logged, its properties may hold passwords
				Log.d("WebServiceManager", params[0].request.getName());
				// Blocks this background thread for the whole HTTP round trip. Any exception from
				// the transport or the reply is caught below and delivered as res.exception.
				SoapObject response = manager.issueWebServiceCall(params[0].url, params[0].request, params[0].asmx, params[0].isPNIcall);
				if (!toStop) {
					res.result = response;
					String log = response.toString();
					// log the response in chunks
					for (int i = 0; i * MAX_MESSAGE_SIZE < log.length(); i++) {
						if ((i + 1) * MAX_MESSAGE_SIZE < log.length()) {
							String tempLog = log.substring(i * MAX_MESSAGE_SIZE, (i + 1) * MAX_MESSAGE_SIZE);
							Log.d("WebServiceManager", tempLog);
						} else {
							String tempLog = log.substring(i * MAX_MESSAGE_SIZE);
							Log.d("WebServiceManager", tempLog);
						}
					}
				}
			} catch (Exception e) {
				Log.e("WebServiceManager", "", e);
				// The receiver gets this exception in place of a result.
				res.exception = e;
			}
			
			return res;
		}

		protected void onCancelled() {
			this.toStop = true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(AsyncResult result)
		{
			super.onPostExecute(result);
			manager.broadcastStatus(result);
		}
	}
	
	/**
	 * Always uses the PNI soapAction style. The blocking PNI methods below go through this
	 * overload.
	 */
	private SoapObject issueWebServiceCall(
			  String url  // base service URL
			, SoapObject callObject  // i.e. Request
			, String asmx  // service .asmx file
			) throws Exception {
		return issueWebServiceCall(url, callObject, asmx, true);
	}

	private SoapObject issueWebServiceCall(
					String url // base service URL
				  , SoapObject request  // i.e. Request
				  , String asmx  // service .asmx file
				  , boolean isPNICall
				  ) throws Exception {
			// Builds the envelope around the request with the dotNet flag and XML Schema encoding
			// style, then posts it to url + asmx.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
			envelope.setOutputSoapObject(request);
			envelope.dotNet=true;
			envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
			
			// url and asmx are concatenated directly, so url must end with a slash. All the base
			// URLs in this class do.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url + asmx);			
			
			androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			String soapAction;
			// The PNI namespace has no trailing slash, so one is inserted. The aggregator
			// namespace already ends with a slash, so the method name is appended directly. The
			// soapAction is the namespace followed by the method name in both cases.
			if (isPNICall)
				soapAction = request.getNamespace() + "/" + request.getName();
			else
				soapAction = request.getNamespace() + request.getName();
			androidHttpTransport.call(soapAction, envelope);
			
			// A SOAP fault is only logged here. The body is still returned through the same cast
			// below.
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault sf = (SoapFault) envelope.bodyIn;
				Log.e("WebServiceManager::issueWebServiceCall", "FaultCode: " + sf.faultcode + " FaultString: " + sf.faultstring);
			}
			
			// Callers read the status block and the payload from this body by property name.
			return (SoapObject) envelope.bodyIn;
		}

	// Web service functions
	// 1a. Aggregator.Login(string consumerID)
	// 1b. Aggregator.GetRetailers(string token)
	
	public void Login(ResultReceiver receiver, String consumerId) {
		// Aggregator calls pass false for the soapAction style and use the secure aggregator URL,
		// or the debug override. The receiver gets the token property.
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "Login");
		soapRequest.addProperty("consumerID", consumerId);
		executeAsyncCall("account.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "token", "LoginResult", false);
	}
	
	public void GetRetailers(ResultReceiver receiver, String token) {
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetRetailers");
		soapRequest.addProperty("token", token);
		executeAsyncCall("retailer.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "retailerInfoList", "GetRetailersResult", false);
	}
	
	public void GetPricingForProduct(ResultReceiver receiver, String token, String productType) {
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetPricingForProduct");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("productType", productType);
		executeAsyncCall("retailer.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "retailerPricingList", "GetPricingForProductResult", false);
	}
	
	// answers synchronously with the built-in test store
	public void GetStore(ResultReceiver receiver, String token
			, String retailerId, String storeId) {
		// Returns the first StoreInfo, whatever the arguments are. globalReceiver and lastCallMade
		// are left untouched, so retryLastCall still repeats the previous network call.
		receiver.onResultReceived(testStoreObject.getProperty(0));
	}
	
	public void GetStoreHours(ResultReceiver receiver, String token
			, String retailerId, String storeId) {
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetStoreHours");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("retailerID", retailerId);
		soapRequest.addProperty("storeID", storeId);
		executeAsyncCall("Store.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "storeHourList", "GetStoreHoursResult", false);
	}
	
	public void GetStoreListByCurrentLocation(ResultReceiver receiver, String token
			, float longtitude, float latitude, String milesOrKms, int maxCount) throws Exception {
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetStoreListByCurrentLocation");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("latitude", "" + latitude);
		soapRequest.addProperty("longitude", "" + longtitude);
		soapRequest.addProperty("milesOrKm", milesOrKms);
		soapRequest.addProperty("maxCount", "30"); // fixed count, maxCount is ignored
		executeAsyncCall("Store.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "storeList", "GetStoreListByCurrentLocationResult", false);		
	}
	
	/**
	 * Sends the city, province and country abbreviations together with the coordinates. maxCount
	 * is sent as given, here unlike the current-location search.
	 */
	public void GetStoreListByCity(ResultReceiver receiver, String token
			, float longtitude, float latitude, String cityName, String provinceAbb, String countryAbb
			, int maxCount) {
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetStoreListByCity");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("cityName", cityName);
		soapRequest.addProperty("provinceAbbreviation", provinceAbb);
		soapRequest.addProperty("countryAbbreviation", countryAbb);
		soapRequest.addProperty("latitude", "" + latitude);
		soapRequest.addProperty("longitude", "" + longtitude);
		soapRequest.addProperty("maxCount", "" + maxCount);
		executeAsyncCall("Store.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "storeList", "GetStoreListByCityResult", false);
	}
	
	public void GetStoreListByPostalCode(ResultReceiver receiver, String token
			, float longtitude, float latitude, String postalCode, int maxCount) {
		
		// Same reply shape as the other store searches: the storeList property on a status code of
		// 0.
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetStoreListByPostalCode");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("postalCode", postalCode);
		soapRequest.addProperty("latitude", "" + latitude);
		soapRequest.addProperty("longitude", "" + longtitude);
		soapRequest.addProperty("maxCount", "" + maxCount);
		executeAsyncCall("Store.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "storeList", "GetStoreListByPostalCodeResult", false);
	}
	
	public void GetCityList(ResultReceiver receiver, String token
			, String stateAbb, String countryAbb) throws Exception {
		
		// The province and country abbreviations select which cities come back in cityList.
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetCityList");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("provinceAbbreviation", stateAbb);
		soapRequest.addProperty("countryAbbreviation", countryAbb);
		executeAsyncCall("geo.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "cityList", "GetCityListResult", false);
	}
	
	// answers synchronously with the built-in country list
	public void GetCountryList(ResultReceiver receiver, String token) throws Exception {
		// Answers synchronously with the fixed two-country list and does not touch globalReceiver,
		// so retryLastCall is unaffected.
		receiver.onResultReceived(defaultCountryObject);
	}
	
	public void GetProvinceList(ResultReceiver receiver, String token
					,String countryAbb) {
		
		// The receiver gets the provinceList property.
		globalReceiver = receiver;
		SoapObject soapRequest = new SoapObject(AGGREGATOR_NAMESPACE, "GetProvinceList");
		soapRequest.addProperty("token", token);
		soapRequest.addProperty("countryAbbreviation", countryAbb);
		executeAsyncCall("geo.asmx", soapRequest, this.getAggregatorServiceURLSecure(), "provinceList", "GetProvinceListResult", false);
	}
	
	// PNI web services functions
	// 1. PNI.InitSession(string clientAppKey)	
	public void InitSession(ResultReceiver receiver) {
		// Uses the secure PNI URL. The receiver gets the sessionID property, which later PNI calls
		// take as their first argument.
		globalReceiver = receiver;
		SoapObject soapSession = new SoapObject(PNI_NAMESPACE, "InitSession");
		soapSession.addProperty("clientAppKey", APP_KEY);

		executeAsyncCall("Session.asmx", soapSession, PNI_URL_SECURE, "sessionID", "InitSessionResult");
	}
	
	// 2. PNI_Account.CreateNewUser(string sessionID, string retailerID, string email, string password
	//		, String firstName, String lastName);
	public void CreateNewUser(ResultReceiver receiver,
					String retailerID, String sessionID
					, String email, String password, String firstName, String lastName) throws Exception {
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "CreateNewUser");
		// The parameter order differs from the property order. retrieverID comes first among the
		// parameters, but sessionID is added first to the request.
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("retailerID", retailerID);
		soapObject.addProperty("email", email);
		soapObject.addProperty("password", password);
		soapObject.addProperty("firstName", firstName);
		soapObject.addProperty("lastName", lastName);
		executeAsyncCall("Account.asmx", soapObject, PNI_URL_SECURE, "userID", "CreateNewUserResult");
	}

	// 2a. PNI_Account.CreateNewUserWithMembershipID(string sessionID, string retailerID
	// 	, String email, String password, String firstName, String lastName, String membershipID)
	public void CreateNewUserWithMID(ResultReceiver receiver, String retailerID, String sessionID
			, String email, String password, String firstName, String lastName
			, String membershipID) throws Exception {
		// Same as CreateNewUser, with membershipID appended as the last property. It is sent to a
		// different operation name.
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "CreateNewUserWithMembershipID");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("retailerID", retailerID);
		soapObject.addProperty("email", email);
		soapObject.addProperty("password", password);
		soapObject.addProperty("firstName", firstName);
		soapObject.addProperty("lastName", lastName);
		soapObject.addProperty("membershipID", membershipID);
		executeAsyncCall("Account.asmx", soapObject, PNI_URL_SECURE, "userID", "CreateNewUserWithMembershipIDResult");
	}

	// 3. PNI_Account.LoginUser(string retailerID, string sessionID, string login, string password);
	public void LoginUser(ResultReceiver receiver, String retailerID, String sessionID
			, String email, String password) throws Exception {
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "LoginUser");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("retailerID", retailerID);
		// The email argument is sent under the login property name.
		soapObject.addProperty("login", email);
		soapObject.addProperty("password", password);
		executeAsyncCall("Account.asmx", soapObject, PNI_URL_SECURE, "userID", "LoginUserResult");		
	}
	
	// 4. PNI_Account.UserExists(string retailerID, string sessionID, string login);
	public void UserExists(ResultReceiver receiver, String retailerID, String sessionID
			, String email) throws Exception {
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "UserExists");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("retailerID", retailerID);
		soapObject.addProperty("login", email);
		// Unlike the other account calls, this one goes to the plain PNI URL. The receiver gets
		// the userExists property.
		executeAsyncCall("Account.asmx", soapObject, PNI_URL, "userExists", "UserExistsResult");
	}
	
	// 6. PNI_Retailer.GetRetailers(string sessionID)
	public SoapObject GetRetailersOld (String sessionID) throws Exception {
		// Blocks the calling thread for the whole round trip, so it belongs off the main thread. A
		// non-zero status throws an Exception carrying desc. Otherwise the retailers child is
		// returned.
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "GetRetailers");
		soapObject.addProperty("sessionID", sessionID);

		// blocking operation
		SoapObject asyncResult = issueWebServiceCall(PNI_URL, soapObject, "Retailer.asmx");
		
		Status s = ParseStatus((SoapObject)asyncResult.getProperty("GetRetailersResult"));
		if (s.code != 0)
			throw new Exception(s.desc);
		else {
			SoapObject p = (SoapObject) asyncResult.getProperty("retailers");
			return p;
		}
	}

	// 7. PNI_Retailer.GetRetailerProducts(string sessionID, string retailerID, int languageID)
	public SoapObject GetRetailerProducts(String sessionID, String retailerID) throws Exception {
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "GetRetailerProducts");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("retailerID", retailerID);
		// languageID is always sent as 0 here, whereas GetAllStores takes it as an argument.
		soapObject.addProperty("languageID", "0");
		
		SoapObject asyncResult = issueWebServiceCall(PNI_URL, soapObject, "Retailer.asmx");

		Status s = ParseStatus((SoapObject)asyncResult.getProperty("GetRetailerProductsResult"));
		if (s.code != 0)
			throw new Exception(s.desc);
		else {
			SoapObject p = (SoapObject) asyncResult.getProperty("RetailerProducts");
			return p;
		}
	}
	
	// 10. PNI_Retailer.GetAllStores(string sessionID, string retailerID, ?languageID?)
	public SoapObject GetAllStores(String sessionID, String retailerID, String languageID) throws Exception {
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "GetAllStores");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("retailerID", retailerID);
		soapObject.addProperty("languageID", languageID);
		// Same blocking pattern. The Stores child is returned on status 0.
		SoapObject asyncResult = issueWebServiceCall(PNI_URL, soapObject, "Retailer.asmx");
		Status s = ParseStatus((SoapObject)asyncResult.getProperty("GetAllStoresResult"));
		if (s.code != 0)
			throw new Exception(s.desc);
		else {
			SoapObject p = (SoapObject) asyncResult.getProperty("Stores");
			return p;
		}
	}
	
	// 11. PNI_Upload.InitMediaUploadBatch(string sessionID, string userID, string albumID, uploadFiles)
	public void InitMediaBatchUpload(ResultReceiver receiver, String sessionID, String userID, FileUploadTask uploader) throws Exception {
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "InitMediaUploadBatch");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("userID", userID);
		// albumID is sent empty. The uploadFiles subtree comes straight from uploader.
		soapObject.addProperty("albumID", "");
		SoapObject s = uploader.getUploadFiles();
		soapObject.addProperty("uploadFiles", s);
		// With a null expectedTag, the receiver gets the whole response object rather than one
		// property.
		executeAsyncCall("Upload.asmx", soapObject, PNI_URL, null, "InitMediaUploadBatchResult");
	}
	
	// 12. PNI_Cart.AddCartItems(string sessionID, string userID, CartLine[] cartLines);
	public void AddCartItems(ResultReceiver receiver, String sessionID, String userID, FileUploadTask uploader)
				throws Exception {
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "AddCartItems");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("userID", userID);
		// The cartLines subtree is built by uploader and attached unchanged.
		SoapObject cartLines = uploader.getCartLines();
		soapObject.addProperty("cartLines", cartLines);
		
		executeAsyncCall("Cart.asmx", soapObject, PNI_URL, null,  "AddCartItemsResult");
	}
	
	// AddCartItem, returns the CartItemID
	public String AddCartItem(String sessionID, String userID, FileInfo fileInfo) throws Exception {
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "AddCartItem");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("userID", userID);
		soapObject.addProperty("mediaID", fileInfo.getMediaId());
		// quantity is added as an Integer object, while every other field is a string. productID
		// is fixed at 1, and all crop and image options are fixed defaults.
		soapObject.addProperty("quantity", Integer.valueOf(fileInfo.getQuantity()));
		soapObject.addProperty("productID", "1");
		soapObject.addProperty("SelectedProductOptions", "");
		
		// crop options
		soapObject.addProperty("cropLeft", "0");
		soapObject.addProperty("cropRight", "0");
		soapObject.addProperty("cropTop", "0");
		soapObject.addProperty("cropBottom", "0");
		
		// image options
		soapObject.addProperty("angleID", "0");
		soapObject.addProperty("mirror", "false");
		soapObject.addProperty("color", "null");
		soapObject.addProperty("border", "null");
		
		SoapObject asyncRes = issueWebServiceCall(PNI_URL, soapObject, "Cart.asmx");
		Status s = ParseStatus((SoapObject) asyncRes.getProperty("AddCartItemResult"));
		if (s.code != 0)
			throw new Exception(s.desc);
		else {
			// cartItemID is a primitive value, so its text is what gets returned.
			SoapPrimitive p = (SoapPrimitive) asyncRes.getProperty("cartItemID");
			return p.toString();
		}
	}
	
	// 12a. PNI_Cart.GetCartItems(String sessionID, String userId)
	public SoapObject GetCartItems(String sessionID, String userId) throws Exception {
		// Blocking. The CartItems child is returned on status 0.
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "GetCartItems");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("userID", userId);
		SoapObject asyncRes = issueWebServiceCall(PNI_URL, soapObject, "Cart.asmx");
		Status s = ParseStatus((SoapObject) asyncRes.getProperty("GetCartItemsResult"));
		if (s.code != 0)
			throw new Exception(s.desc);
		else {
			SoapObject p = (SoapObject) asyncRes.getProperty("CartItems");
			return p;
		}
	}
	
	// 13. PNI_Cart.EmptyCart(string sessionID, string userID)
	public void EmptyCart(ResultReceiver receiver, String sessionID, String userID) throws Exception {
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "EmptyCart");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("userID", userID);
		// A null tag means the receiver gets the whole response on success.
		executeAsyncCall("Cart.asmx", soapObject, PNI_URL, null, "EmptyCartResult");
	}
	
	// Billing
	
	// 14. PNI_Cart.SetBillingAddress(string sessionID, string userID, string firstName, string lastName, string country
	//		, string state, string city, string address1, string address2, string postalCode, string email, string phone)
	// the address fields are sent empty
	public void SetBillingAddress(ResultReceiver receiver, String sessionID, String userID
			, String email
			, String firstName, String lastName
			, String phone) throws Exception {
		// Only the names, email and phone carry caller data. All address properties are sent as
		// empty strings.
		globalReceiver = receiver;
		SoapObject soapObject = new SoapObject(PNI_NAMESPACE, "SetBillingAddress");
		soapObject.addProperty("sessionID", sessionID);
		soapObject.addProperty("userID", userID);
		soapObject.addProperty("firstName", firstName);
		soapObject.addProperty("lastName", lastName);
		soapObject.addProperty("country", "");
		soapObject.addProperty("state", "");
		soapObject.addProperty("city", "");
		soapObject.addProperty("address1", "");
		soapObject.addProperty("address2", "");
		soapObject.addProperty("postalCode", "");
		soapObject.addProperty("email", email);
		soapObject.addProperty("phone", phone);
		executeAsyncCall("Cart.asmx", soapObject, PNI_URL, null, "SetBillingAddressResult");
	}
	
	//Store
	
	// 1. PNI_Cart.SetStoreID(string sessionID, string userID, string storeID)	
	public void SetStoreID(ResultReceiver receiver, String sessionID, String userID, String storeID) {
		globalReceiver = receiver;
		SoapObject soapStoreId = new SoapObject(PNI_NAMESPACE, "SetStoreID");
		soapStoreId.addProperty("sessionID", sessionID);
		soapStoreId.addProperty("userID", userID);
		soapStoreId.addProperty("storeID", storeID);
		// The whole response is delivered on success, since no tag is given.
		executeAsyncCall("Cart.asmx", soapStoreId, PNI_URL, null, "SetStoreIDResult");
	}
	
	// 2. PNI_Cart.CreateOrder(string sessionID, string userID)
	public void CreateOrder(ResultReceiver receiver, String sessionID, String userID) throws Exception {
		globalReceiver = receiver;
		SoapObject soapCreateOrder = new SoapObject(PNI_NAMESPACE, "CreateOrder");
		soapCreateOrder.addProperty("sessionID", sessionID);
		soapCreateOrder.addProperty("userID", userID);
		// Sent over the secure PNI URL. The receiver gets the orderID property.
		executeAsyncCall("Cart.asmx", soapCreateOrder, PNI_URL_SECURE, "orderID", "CreateOrderResult");		
	}
		
	// 3a. PNI_Cart.GetPendingOrder(string sessionID, string userID)
	public void GetPendingOrder(ResultReceiver receiver, String sessionID, String userID) {
		globalReceiver = receiver;
		SoapObject soapPendingOrder = new SoapObject(PNI_NAMESPACE, "GetPendingOrder");
		soapPendingOrder.addProperty("sessionID", sessionID);
		soapPendingOrder.addProperty("userID", userID);
		// The whole response is delivered, so the receiver reads the pending order's fields
		// itself.
		executeAsyncCall("Cart.asmx", soapPendingOrder, PNI_URL, null, "GetPendingOrderResult");		
	}
	
	// 3b. PNI_Order.SetOrderUploadComplete(string sessionID, string userID, string orderID)
	public void SetOrderUploadComplete(ResultReceiver receiver, String sessionID, String userID, String orderID) {
		globalReceiver = receiver;
		SoapObject soapPendingOrder = new SoapObject(PNI_NAMESPACE, "SetOrderUploadComplete");
		soapPendingOrder.addProperty("sessionID", sessionID);
		soapPendingOrder.addProperty("userID", userID);
		soapPendingOrder.addProperty("orderID", orderID);
		// This call and GetOrderPromiseTime go to Order.asmx rather than Cart.asmx.
		executeAsyncCall("Order.asmx", soapPendingOrder, PNI_URL, null, "SetOrderUploadCompleteResult");
	}
	
	// 3c. GetOrderPromiseTime
	public void GetOrderPromiseTime(ResultReceiver receiver, String sessionID, String userID, String orderID) {
		globalReceiver = receiver;
		SoapObject soapPendingOrder = new SoapObject(PNI_NAMESPACE, "GetOrderPromiseTime");
		soapPendingOrder.addProperty("sessionID", sessionID);
		soapPendingOrder.addProperty("userID", userID);
		soapPendingOrder.addProperty("orderID", orderID);
		// The receiver gets the promiseTime property on status 0.
		executeAsyncCall("Order.asmx", soapPendingOrder, PNI_URL, "promiseTime", "GetOrderPromiseTimeResult");		
	}
}
