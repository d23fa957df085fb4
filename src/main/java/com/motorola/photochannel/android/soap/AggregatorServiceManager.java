/*
 * Acts as the single shared coordinator for the store-finder web calls. Each query stores the
 * caller in globalReceiver and a request code in currentState, then asks WebServiceManager to make
 * the call with this object as the receiver. When the reply arrives, onResultReceived uses
 * currentState either to wrap the SoapObject in the matching info holder or to keep the login
 * token, then forwards the raw result to the saved caller. Only one request can be outstanding at
 * a time, because a new query overwrites both fields. The selected store and the favorite store
 * are also kept here and persisted through SharedPreferences and serialized files in private app
 * storage.
 */
package com.motorola.photochannel.android.soap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AggregatorServiceManager implements ResultReceiver 
{
	/**
	 * Request codes kept in currentState so onResultReceived knows how to handle the next reply;
	 * they only need to be distinct.
	 */
	public static final int QUERY_STORES		= 0;
	public static final int QUERY_COUNTRIES		= 1;
	public static final int QUERY_STATES		= 2;
	public static final int QUERY_CITIES		= 3;
	public static final int LOGIN				= 4;
	public static final int QUERY_RETAILERS		= 5;
	public static final int GET_PRICING			= 6;
	public static final int GET_STORE			= 7;
	public static final int GET_STORE_HOURS		= 9;
	   
	public static final String PRODUCT_4X6		= "1";
	
	/**
	 * Caller of the most recent query; each reply, including exceptions, is forwarded here.
	 */
	private ResultReceiver globalReceiver;
	/**
	 * Session token sent with every query; replaced by the server's reply when Login succeeds.
	 */
	private String token = "fdsdfljhadrlfjshkg";
	/**
	 * Product type name sent by GetPricingForProduct.
	 */
	private String productType = "Prints4x6";

	private RetailerInfo retailers;
	private StoreInfo selectedStore = null;
	private PricingInfo pricingInfo;
	/**
	 * Cached print price for the selected store's retailer. It is set by selectedStoreSetup when
	 * pricing is already loaded, or by the GET_PRICING reply, and is 0 until then.
	 */
	private float selectedStorePricing;
	private String selectedStoreRetailerId;
	/**
	 * Store id of the favorite; an empty string means no favorite is set. The restore methods
	 * reload it from preferences.
	 */
	private String favoriteStoreID = "";
	/**
	 * Holds the userSetFav flag given with the current favorite. It is cleared whenever the
	 * favorite is cleared and persisted as userStoreSet.
	 */
	private boolean userFavStore = false;
    public boolean isUserFavStore() {
		return userFavStore;
	}

   
	/**
	 * Request code of the outstanding call, read by onResultReceived to choose how the reply is
	 * parsed.
	 */
	private int currentState;
	
	private WebServiceManager webServicesManager;
	
	/**
	 * Eager singleton created at class load; the private constructor keeps it the only instance.
	 */
	private static AggregatorServiceManager instance = new AggregatorServiceManager();
	
	public static AggregatorServiceManager instance()
	{
		return instance;
	}
	
	// answers from the server
		private	SoapObject storesObject;
		private StoreSInfo stores;

		private SoapObject countriesObject;
		private CountriesInfo countries;
		
		private SoapObject citiesObject;
		private CitiesInfo cities;

		private SoapObject statesObject;
		private StatesInfo states;
		
	/**
	 * Seeds each info holder with an empty SoapObject so the getters return an object, not null,
	 * before any reply has arrived.
	 */
	private AggregatorServiceManager()
	{
		webServicesManager = WebServiceManager.instance();
		
		storesObject = new SoapObject("", "");
		stores = new StoreSInfo(storesObject);

		countriesObject = new SoapObject("", "");
		countries = new CountriesInfo(countriesObject);
		
		citiesObject = new SoapObject("", "");
		cities = new CitiesInfo(citiesObject);

		statesObject = new SoapObject("", "");
		states = new StatesInfo(statesObject);

		location = new CurrentLocation();
	}

	/**
	 * Coordinate pair passed to the store-list calls; both values start at 1000 until
	 * setCurrentLocation is called.
	 */
	private class CurrentLocation
	{
		CurrentLocation() {};
		float longtitude = 1000;
		float latitude = 1000;
	}
	private CurrentLocation location;
	
	private boolean searchedByLocation = false;
	private boolean searchedByCityOrZip = false;
	/**
	 * Fixed consumer id sent with Login.
	 */
	private static final String consumerID = "03C5E682-4777-4b8f";
	
	/**
	 * Once-per-process flags: Login, QueryRetailers and GetPricingForProduct reply at once with
	 * null when theirs is set, so each server call is repeated only until it succeeds. logout
	 * clears only isLogged.
	 */
	private boolean isLogged = false;
	private boolean pricesGot = false;
	private boolean retailersGot = false;
	
	public synchronized CurrentLocation getCurrentLocation()
	{
		return location;
	}
	
	/**
	 * Takes longitude before latitude, the same order the store-list calls pass them to
	 * WebServiceManager.
	 */
	public synchronized void setCurrentLocation(float longt, float lat)
	{
		location.latitude = lat;
		location.longtitude = longt;
	}
	
	public StoreSInfo getStores()
	{
		return stores;
	}

	public CountriesInfo getCountries()
	{
		return countries;
	}

	public StatesInfo getStates()
	{
		return states;
	}
	
	public CitiesInfo getCities()
	{
		return cities;
		
	}
	
	/**
	 * Copies the retailer id from selectedStore and, if pricing is already loaded, looks up its
	 * price. If pricing arrives later, the GET_PRICING branch of onResultReceived fills the price
	 * instead. A null selectedStore throws, and callers log that.
	 */
	private void selectedStoreSetup() throws Exception
	{		
		selectedStoreRetailerId = selectedStore.getRetailerId();
		
		if(pricingInfo != null)
			selectedStorePricing = GetPriceForProduct4X6(selectedStoreRetailerId);
	}
	
	/**
	 * Selects by position in the current store list. Exceptions are logged, not rethrown; if the
	 * setup step fails, selectedStore is already replaced while the retailer id or price may still
	 * belong to the previous store.
	 */
	public void setSelectedStore(int selectedStoreIndex)
	{
		try 
		{
			selectedStore = stores.getStore(selectedStoreIndex);
			selectedStoreSetup();
		}
		catch(Exception ex)
		{
			Log.e("AggregatorServiceManager:setSelectedStore", "", ex); 
		}
	}

	/**
	 * Same as the index version but takes the store object directly; restoreFavoriteStore uses it
	 * after reading the store from disk.
	 */
	public void setSelectedStore(StoreInfo storeInfo)
	{
		try 
		{
			selectedStore = storeInfo;
			selectedStoreSetup();
		}
		catch(Exception ex)
		{
			Log.e("AggregatorServiceManager:setSelectedStore", "", ex); 
		}
	}

	public final float getSelectedStorePrintPrice ()
	{
		return selectedStorePricing;
	}
	

	public StoreInfo getSelectedStore()
	{
		return selectedStore;
	}
	
	/**
	 * Serializes the object to the private file selectedStoreObject, replacing its previous
	 * contents. A null argument is ignored, and write failures are only logged.
	 */
	public void saveSelectedStoreInfo(Context context, SelectedStoreInfo storeInfo)
	{
		if (storeInfo != null) {
			try {
                
                FileOutputStream fos = context.openFileOutput("selectedStoreObject", Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(storeInfo);
                out.close();

            }
			catch (Exception ex){
            	Log.e("AggregatorServiceManager", "", ex);
            }				
		}	
	}
	
	/**
	 * As a side effect, reloads favoriteStoreID from preferences, then deserializes the last saved
	 * selection. It returns null when the file is absent, unreadable or of another type, because
	 * every exception is swallowed.
	 */
	public SelectedStoreInfo restoreSelectedStoreInfo(Context context)
	{
		SharedPreferences favStoreSet = context.getSharedPreferences("photochannelFavoriteStorePrefs", Context.MODE_PRIVATE);
		favoriteStoreID = favStoreSet.getString("favStoreID", "");

		SelectedStoreInfo result = null;
		 try (FileInputStream fis = context.openFileInput("selectedStoreObject")) {
			   //Read the object back from the file
			   ObjectInputStream in = new ObjectInputStream(fis);
			   result = (SelectedStoreInfo) in.readObject();
			   in.close();
			  }
			 catch (Exception ex) {
			 }
		 return result;
	}
	
	/**
	 * Compares by store id against favoriteStoreID; returns false on any exception, such as a null
	 * store or id.
	 */
	public boolean isStoreFavorite(StoreInfo inf)
	{
		try 
		{
			String storeId = inf.getStoreId(); 
			return storeId.contentEquals(favoriteStoreID);
		}
		catch(Exception ex)
		{
			Log.e("AggregatorServiceManager:isStoreFavorite", "", ex); 
		}
		return false;
	}
	
	/**
	 * Index-based variant that resolves the id through the current stores list.
	 */
	public boolean isStoreFavorite(int selectedStoreIndex)
	{
		try 
		{
			String storeId = stores.getStoreId(selectedStoreIndex); 
			return storeId.contentEquals(favoriteStoreID);
		}
		catch(Exception ex)
		{
			Log.e("AggregatorServiceManager:isStoreFavorite", "", ex); 
		}
		return false;
	}

	/**
	 * Looks up the store and delegates to the object version. If the lookup fails, the favorite is
	 * cleared in memory and in preferences.
	 */
	public boolean setFavoriteStore(int selectedStoreIndex, Context ctx, boolean userSetFav) 
	{
		try 
		{
			StoreInfo selectedStoreInfo = stores.getStore(selectedStoreIndex);
			return setFavoriteStore(selectedStoreInfo, ctx, userSetFav);
		}
		catch(Exception ex)
		{
			Log.e("AggregatorServiceManager:setFavoriteStore", "", ex); 
			favoriteStoreID = "";
			userFavStore = false;
			saveFavoriteStore(ctx, null, false);
		}
		return false;
	}
	
 
	/**
	 * Acts as a toggle. Passing the store that is already the favorite clears it and returns
	 * false; any other store becomes the favorite and returns true. Example: with favoriteStoreID
	 * "42", store 42 leaves "" and returns false, while store 7 stores "7" and returns true.
	 * Errors clear the favorite and return false.
	 */
	public boolean setFavoriteStore(StoreInfo selectedStoreInfo, Context ctx, boolean userSetFav) 
	{
		try 
		{
			String storeId = selectedStoreInfo.getStoreId(); 
			if(favoriteStoreID.contentEquals(storeId))
			{
				favoriteStoreID = "";
				userFavStore = false;
				saveFavoriteStore(ctx, selectedStoreInfo, false);
				return false;
			}
			else
			{
				favoriteStoreID = storeId;
				userFavStore = userSetFav;
				saveFavoriteStore(ctx, selectedStoreInfo, true);
			}
			return true;
		}
		catch(Exception ex)
		{
			Log.e("AggregatorServiceManager:setFavoriteStore", "", ex); 
			favoriteStoreID = "";
			userFavStore = false;
			saveFavoriteStore(ctx, null, false);
		}
		return false;
	}
	
	/**
	 * Marks the current selection as the favorite with the user flag set. With no selection, the
	 * null store makes the call fail, which clears the favorite.
	 */
	public boolean setSelectedAsFavoriteStore(Context ctx)
	{
		return setSelectedAsFavoriteStore(ctx, true);
	}

	public boolean setSelectedAsFavoriteStore(Context ctx, boolean a_userFavStore)
	{
		return setFavoriteStore(selectedStore, ctx, a_userFavStore);
	}

	/**
	 * Writes the flag, userFavStore and favoriteStoreID together, so callers must update those
	 * fields first. The store file is written only when a favorite is being set with a non-null
	 * store. Clearing leaves the old file, which restoreFavoriteStore ignores because
	 * favoriteStoreSet is then false.
	 */
	public void saveFavoriteStore(Context ctx, StoreInfo a_selectedStore, boolean favoriteStoreSet)
	{
		SharedPreferences favStoreSet = ctx.getSharedPreferences("photochannelFavoriteStorePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = favStoreSet.edit();
		ed.putBoolean("favoriteStoreSet", favoriteStoreSet);
		ed.putBoolean("userStoreSet", userFavStore);
		ed.putString("favStoreID", favoriteStoreID);

		// commit writes synchronously, so the preferences are stored before the store file is
		// written.
		ed.commit();
		
		if(favoriteStoreSet && a_selectedStore != null)
		{
			try {
                
                FileOutputStream fos = ctx.openFileOutput("favoriteStoreObject", Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(a_selectedStore);
                out.close();

            }
			catch (Exception ex){
            	Log.e("AggregatorServiceManager", "", ex);
            }				
		}
	}
	
	/**
	 * Reloads the three favorite preferences. If a favorite is flagged, it deserializes the stored
	 * StoreInfo and makes it the selected store. It returns true only when that object was read; a
	 * missing or unreadable file returns false but keeps the id loaded from preferences.
	 */
	public boolean restoreFavoriteStore(Context ctx)
	{
		SharedPreferences favStoreSet = ctx.getSharedPreferences("photochannelFavoriteStorePrefs", Context.MODE_PRIVATE);
		boolean fs = favStoreSet.getBoolean("favoriteStoreSet", false);
		userFavStore = favStoreSet.getBoolean("userStoreSet", false);
		favoriteStoreID = favStoreSet.getString("favStoreID", "");

		 if(!fs)
		 {
			 return false;
		 }
		 else
		 {
			 try (FileInputStream fis = ctx.openFileInput("favoriteStoreObject")) {
	                //Read the object back from the file
	                ObjectInputStream in = new ObjectInputStream(fis);
	                // setSelectedStore also derives the retailer id and, if prices are loaded, the
	                // print price.
	                setSelectedStore((StoreInfo)in.readObject());
	                in.close();
	            }
			 catch (Exception ex) {
				return false;
			 }
		 }

		
		return true;
	}
	
	/**
	 * Replaces the holder instead of changing it, so references obtained earlier from getStores
	 * keep the old list.
	 */
	private void parseStoreInfo(SoapObject infoObject)
	{
		storesObject = infoObject;
		stores = new StoreSInfo(infoObject);
	}
	
	private void parseCityInfo(SoapObject infoObject)
	{
		citiesObject = infoObject;
		cities = new CitiesInfo(infoObject);
	}
	
    private void parseStateInfo(SoapObject infoObject)
    {
        statesObject = infoObject;
        states = new StatesInfo(infoObject);
    }
    
    private void parseCountryInfo(SoapObject infoObject)
    {
        countriesObject = infoObject;
        countries = new CountriesInfo(infoObject);
    }

    public void logout()
    {
    	isLogged = false;
    }
    
	/**
	 * Replies at once with null when already logged in. Otherwise the server's reply becomes the
	 * token in onResultReceived.
	 */
	public void Login(ResultReceiver receiver)
	{
		if(isLogged)
			receiver.onResultReceived(null);
		else
		{
			globalReceiver = receiver;
			currentState = LOGIN;
			webServicesManager.Login(this, consumerID);
		}
	}
	
	/**
	 * Needs a selected store; without one, the exception is logged and passed straight to the
	 * receiver. The reply is attached to selectedStore in onResultReceived.
	 */
	public void GetStoreHours(ResultReceiver receiver)
	{
		globalReceiver = receiver;
		currentState = GET_STORE_HOURS;
		try {
			webServicesManager.GetStoreHours(this, token, selectedStore.getRetailerId(), selectedStore.getStoreId());
		} catch (Exception ex) {
			Log.e("AggregatorServiceManager:GetStoreHours", "", ex); 
			receiver.onResultReceived(ex);
		}
	}
	/**
	 * Replies immediately with null and makes no server call.
	 */
	public void GetStore(ResultReceiver receiver)
	{
		receiver.onResultReceived(null);
	}

	public void QueryRetailers(ResultReceiver receiver)
	{
		if(retailersGot)
			receiver.onResultReceived(null);
		else
		{
			globalReceiver = receiver;
			currentState = QUERY_RETAILERS;
			webServicesManager.GetRetailers(this, token);
		}
	}
	

	public boolean searchedByLocation()
	{
		return searchedByLocation;
	}
	
	public void resetSearch()
	{
		searchedByCityOrZip = false;
	}
	
	public boolean searchedByCityOrZip()
    {
		return searchedByCityOrZip;
	}
    /**
     * Uses the last coordinates given to setCurrentLocation and marks the search as location
     * based; resetSearch does not clear this flag.
     */
    public void QueryStoresByCurrentLocation(ResultReceiver receiver,
    		String rangeUnits, int maxStoresCount) throws Exception
    {
    	searchedByLocation = true;
    	globalReceiver = receiver;
    	currentState = QUERY_STORES;
    	
    	CurrentLocation l = getCurrentLocation();
    	
    	webServicesManager.GetStoreListByCurrentLocation(this, token, l.longtitude, l.latitude , rangeUnits, maxStoresCount);
    }
    
    /**
     * Sends the current coordinates along with the city filter, and sets searchedByCityOrZip,
     * which resetSearch clears.
     */
    public void QueryStoresByCity(ResultReceiver receiver, String city, String stateOrProvinceAbbrev, String countryAbbrev,
    		int maxStoresCount)
    {
    	searchedByCityOrZip = true;
    	
    	globalReceiver = receiver;
    	currentState = QUERY_STORES;
    	
    	CurrentLocation l = getCurrentLocation();
    	
    	webServicesManager.GetStoreListByCity(this, token, l.longtitude, l.latitude , city, stateOrProvinceAbbrev, 
    			countryAbbrev, maxStoresCount);
    }

    /**
     * Postal-code search; it sends the current coordinates as well and sets the same city-or-zip
     * flag.
     */
    public void QueryStoresByZipCode(ResultReceiver receiver, String postalCode, int maxStoresCount)
    {
    	searchedByCityOrZip = true;

    	globalReceiver = receiver;
    	currentState = QUERY_STORES;
    	
    	CurrentLocation l = getCurrentLocation();
    	
    	webServicesManager.GetStoreListByPostalCode(this, token, l.longtitude, l.latitude , postalCode, maxStoresCount);
    }

    public void QueryCities(ResultReceiver receiver, String stateAbbrev, String countryAbbrev) throws Exception
    {
    	globalReceiver = receiver;
    	currentState = QUERY_CITIES;
    	
    	webServicesManager.GetCityList(this, token, stateAbbrev, countryAbbrev);
    }

    /**
     * The reply is parsed into states, so the province list is read through getStates.
     */
    public void QueryProvinces(ResultReceiver receiver, String countryAbbrev)
    {
    	globalReceiver = receiver;
    	currentState = QUERY_STATES;
    	
    	webServicesManager.GetProvinceList(this, token, countryAbbrev);
    }
    
    public void QueryCountries(ResultReceiver receiver) throws Exception
    {
    	globalReceiver = receiver;
    	currentState = QUERY_COUNTRIES;
    	
    	webServicesManager.GetCountryList(this, token);
    }
    
    /**
     * Returns null until QueryRetailers has succeeded.
     */
    public RetailerInfo GetRetailers() throws Exception
    {
    	return retailers;
    }
    
    /**
     * Pricing is fetched once per process; later calls reply with null and do not refresh it.
     */
    public void GetPricingForProduct(ResultReceiver receiver)
    {
    	if(pricesGot)
    		receiver.onResultReceived(null);
    	else
    	{
	    	globalReceiver = receiver;
	    	currentState = GET_PRICING;
	    	
	    	webServicesManager.GetPricingForProduct(this, token, productType);
    	}
    }

    /**
     * Throws if pricing has not been fetched yet, because pricingInfo is still null.
     */
    public float GetPriceForProduct4X6(String retailerID)  throws Exception
    {
    	return pricingInfo.getPriceForRetailer(retailerID);
    }

    public String getRetailerName(String retailerId) throws Exception
    {
    	return retailers.getName(retailerId);
    }
    
    public String	getRetailerURL(String retailerId) throws Exception
    {
    	return retailers.getURL(retailerId);
    }
    
    /**
     * Points the web service at the retailer's URL. A failed lookup or a null URL leaves the
     * current endpoint unchanged.
     */
    public void setEndpointURL(String retailerID)
    {
    	String pnsurl = null;
		try {
			pnsurl = getRetailerURL(retailerID);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		if (pnsurl != null) {
		
		    WebServiceManager ws = WebServiceManager.instance();
		    ws.setPNI_URL(pnsurl);
		}
		
    }

    /**
     * These retailer lookups need QueryRetailers to have completed; until then retailers is null.
     */
    public int   getRetailerImage(String retailerId)
    {
    	return retailers.getImage(retailerId);
    }
    
    public boolean membershipRequire(String retailerId)
    {
    	return retailers.membershipRequired(retailerId);
    }
    
    public String getMembershipLabel(String  retailerId)
    {
    	return retailers.getMembershipLabel(retailerId);
    }

	/**
	 * Central reply dispatcher. Exceptions are forwarded unchanged and no state is touched.
	 * Otherwise the reply is handled according to currentState and then forwarded. If handling
	 * throws, the original result is forwarded in place of the exception.
	 */
	@Override
	public void onResultReceived(Object result) {
		if(result instanceof Exception)
		{
			globalReceiver.onResultReceived(result);
			return;
		}

		try
		{
			switch(currentState)
			{
			case QUERY_STORES:
				parseStoreInfo((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			case QUERY_COUNTRIES:
				parseCountryInfo((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			case QUERY_STATES:
				parseStateInfo((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			case QUERY_CITIES:
				parseCityInfo((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			case LOGIN:
				isLogged = true;
				// The string form of the login reply becomes the token for later calls.
				token = result.toString();
				globalReceiver.onResultReceived(result);
				break;
			case QUERY_RETAILERS:
				retailersGot = true;
				retailers = new RetailerInfo((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			case GET_PRICING:
				pricesGot = true;
				pricingInfo = new PricingInfo((SoapObject)result);
				// Fills in the price for the already-selected store. If this throws, the catch
				// below still forwards the result, with pricesGot and pricingInfo already set.
				selectedStorePricing = GetPriceForProduct4X6(selectedStoreRetailerId);
				globalReceiver.onResultReceived(result);
				break;
			case GET_STORE:
				selectedStore = new StoreInfo((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			case GET_STORE_HOURS:
				// Relies on selectedStore still being the store that GetStoreHours asked about.
				selectedStore.setStoreHours((SoapObject)result);
				globalReceiver.onResultReceived(result);
				break;
			}
		}
		catch (Exception ex) {
	    	globalReceiver.onResultReceived(result);
		}
	}
}
