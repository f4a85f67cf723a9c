/*
 * Holds process-wide state for the app and the setup steps that activities run through it. On
 * startup it initializes Parse and Urban Airship from credentials saved earlier in shared
 * preferences. An activity's call to init then resets the layout flags and sets the demo, server
 * and GPS settings. It also reports DEMO, RELEASE or PUSH through a callback. The app's JSON
 * configuration tree is cached in a static field and mirrored to one preferences file, and most
 * getters and setters here share that file. The mailing-list prompt, promo popup, beacon sync and
 * auth check each report their end through a listener, so an activity can chain them.
 */
package com.symevio.asseminipulita;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.symevio.asseminipulita.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that Facebook session state changes arrive in call() and
 * are handled by facebookView.
 */
public class SymeVioApplication extends Application implements Session.StatusCallback {
	private static final String TAG = "SymeVioApplication";
	
	/**
	 * 1024 * 1024 * 4 = 4194304. This is passed as the size of the bitmap LRU cache that
	 * getImageLoader creates.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final int AB_NOTIFICATION_AUDIO = 0;
	
	public static final String AB_BEACONS_SERVICES = "com.symevio.asseminipulita.intent.action.beacons_services";
	public static final String AB_BROADCAST = "com.symevio.asseminipulita.intent.action.broadcast";
	public static final String AB_SERVICES = "com.symevio.asseminipulita.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.symevio.intent.action.background_services";
	
	/**
	 * Name of the private preferences file that nearly every getter and setter in this class reads
	 * and writes, each under its own key.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.symevio.asseminipulita.AB_SHARED_PREFERENCES";
	/**
	 * Extra key on the launching intent. When init finds a non-null string under it, it reports
	 * PUSH and skips the normal setup.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.symevio.asseminipulita.PUSH_INTENT";
	
	/**
	 * Static, so the static isDemoApp can read it. It stays false until init sets it from
	 * R.string.demo.
	 */
	private static boolean demo;
	
	/**
	 * These three layout flags live only in memory and are reset to false on each non-push init.
	 */
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;

	private boolean noLandscape;
	
	/**
	 * Set to true once facebookLoginClicked starts opening a session, and checked by facebookView
	 * when a session reports closed.
	 */
	public boolean facebookSessionStarted = false;
	
	/**
	 * Zero means "not loaded yet". getAppId then parses R.string.app_id, and setAppId overwrites
	 * the value directly.
	 */
	private static int APP_ID;
	
	/**
	 * In-memory copy of the app configuration. It is null after the process restarts until
	 * getJsonApp reloads it from preferences or the cache file.
	 */
	static private JSONObject jsonApp;
	
	/**
	 * Holds the result of the latest getFeed call and is overwritten on each call.
	 */
	private JSONObject feeds;
	
	/**
	 * Created on first use by getRequestImgQueue and then reused by every later image request and
	 * by the image loader.
	 */
	private static RequestQueue requestImgQueue;
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    private static WebView advWebView;
    
    /**
     * Created on the first getMediaPlayer call, so all callers share one player per application
     * instance.
     */
    private MediaPlayer player;
    
    public final static int MENU_LOGOUT = 0x1000000 - 15;
    public final static int MENU_PROFILE = 0x1000000 - 14;
    
    /**
     * Base URL set by setServer and re-resolved by getServer according to demo mode.
     */
    private String server;
    
	/**
	 * Stored by facebookLoginClicked and invoked by facebookView once the session is open.
	 */
	private OnABAuthListener authCallback;
	
	private boolean gpsEnabled;
	
    /*
     * GoogleServicesLocationClient
     */
    public static LocationClient mLocationClient;
    
	/**
	 * onCreate runs once per process start, before any activity. Push registration therefore uses
	 * whatever credentials an earlier run saved with setParseInfo and setUrbanairshipInfo.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Registruj dispozitivul la push server extern.
		registerToExternalPushService(getApplicationContext());
	}
	
	public void registerToExternalPushService(Context c) {

		// With nothing saved, this is an empty object, has("application_id") is false and the else
		// branch runs.
		JSONObject pushData = getParseInfo(c); 
		
		/*
		 * Init Parse
		 */
		if (pushData.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			String applicationId = pushData.optString("application_id");
			String clientKey = pushData.optString("client_key");
			// The id and key are whatever setParseInfo stored. A client key that was saved as null
			// was dropped by JSONObject.put, so optString returns "" here.
			Parse.initialize(c, applicationId, clientKey);
			
			// The installation holds the current appsbuilderid as one value. saveInBackground
			// keeps onCreate from blocking on the network.
			ParseInstallation.getCurrentInstallation().put("appsbuilderid", SymeVioApplication.getSymeVioId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			
			// Passes the installation id to Utilities.setServiceEvent under the label "parse".
			Utilities.setServiceEvent(c, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
			
		} else {
			Log.i("XXX", "switch off parse");
			Parse.initialize(c, "", "");
		}
		
		/*
		 * Init Urban Airship
		 */
		JSONObject urbanAirshipInfo = getUrbanairshipInfo(this);
		
		// getUrbanairshipInfo returns null when the stored text fails to parse. A missing or empty
		// gcm_sender leaves Urban Airship uninitialized.
		if(urbanAirshipInfo.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfo.optString("gcm_sender"))) {
			
			Log.i("XXX", "URBAN ENABLED");
			
			String gcm_sender = urbanAirshipInfo.optString("gcm_sender");
			String app_key = urbanAirshipInfo.optString("app_key");
			String app_secret = urbanAirshipInfo.optString("app_secret");
			
			/*
			 * Configurations for UrbanAirship Client Push Server
			 */
			AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(c);
			// The saved key and secret go into the development slots, and inProduction is false.
			// The library therefore runs with these development credentials.
			options.gcmSender = gcm_sender;

			options.developmentAppKey = app_key;
			options.developmentAppSecret = app_secret;

			options.inProduction = false;
			
			/*
			 * Additional GCM Sender Ids
			 */
			options.additionalGCMSenderIds = new String[2];
			options.additionalGCMSenderIds[0] = "YOUR_GCM_SENDER_ID_1";
			options.additionalGCMSenderIds[1] = "YOUR_GCM_SENDER_ID_2";

			// takeOff must run before UAirship.shared() on the following line, which depends on
			// the configured instance.
			UAirship.takeOff(this, options);
			
            PushManager pushManager = UAirship.shared().getPushManager();
	
			/*
			 * Enable receiving notifications
			 */
            if (pushManager != null) {
            	// The push manager is null-checked before notifications are turned on for the
            	// user.
            	pushManager.setUserNotificationsEnabled(true);
            }
            
		}
		
	}
	
	/**
	 * Aceasta metoda trebuie apelata de fiecare data cand se ridica activitatea in
	 * onCreate()
	 */
	public void init(Activity activity, SymeVioMain.OnABModeListener callback) {
		
		/*
		 * Verifica daca aplicatia a fost lansata prin interactionarea cu
		 * o notificare push. In acest caz, schimba starea aplicatiei
		 * push/demo/release
		 */
		Bundle localParam = activity.getIntent().getExtras();
		// On a push launch, only the callback runs. Layout flags, demo mode, server, device
		// registration and the app id are not touched on this path.
		if (localParam != null && localParam.getString(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else {
			
			/*
			 * Seteaza daca layout-ul optiuni, tabs asa mai departe.
			 */
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			
			setNoLandscape(false);

			// Demo mode is on only when the resource is exactly "1". Any other text, such as
			// "true", gives release mode.
			setAppDemo(getString(R.string.demo).equals("1"));
			
			// Passing null makes setServer fall back to R.string.baseurl and persist that value
			// under "server".
			setServer(activity, null);
			
			/*
			 * Verifica daca aplicatia are servicii GPS enabled?
			 */
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			/*
			 * Extra Features of SymeVio SDK
			 */
			SymeVioExtra extra = new SymeVioExtra();
			extra.initUserLocationRetrieve(activity, this);
			
			/*
			 * Registreaza noul device in baza de date
			 */
			Utilities.registerDevice(activity);
			
			/*
			 * Always enable bluetooth notifications
			 */
			enableBluetoothNotification(getApplicationContext(), true);
			
			/*
			 * Verifica daca este aplicatie DEMO sau normala?
			 */
			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// Integer.parseInt throws NumberFormatException if R.string.app_id is not an
				// integer. In demo mode APP_ID stays as it is, and getAppId later parses the
				// resource itself.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				
				callback.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Returns true only when the configuration has a "beacons" array with at least one entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean result = false;
		
		if (getJsonApp(activity).has("beacons")) {
			JSONArray iBeacons = getJsonApp(activity).optJSONArray("beacons");
			if (iBeacons.length() > 0) {
				result = true;
			}
		}
		
		return result;
	}
	
    /**
     * Afiseaza mesaj de informare la nivel de browser ui.
     * 
     * @return MessageBar
     */
    public MessageBar getAbMessageBar(Activity activity, boolean internetConnection) {
    	// init runs on every request, so the internetConnection flag given here applies to the bar
    	// that is returned.
    	MessageBar mMessageBar = MessageBar.getInstance(activity);
    	mMessageBar.init(activity, internetConnection);
    	
    	return mMessageBar;
    }
    
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// When the field is null, SymeVioExtra.setUserLocationRetrieve is called. The method then
		// returns whatever mLocationClient holds, and nothing in this method assigns it.
		if (mLocationClient == null) {
			SymeVioExtra extra = new SymeVioExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean status) {
		SymeVioApplication.demo = status;
	}
	
	public static boolean isDemoApp() {
		return SymeVioApplication.demo;
	}
	
	public static RequestQueue getRequestImgQueue(Activity activity) {		
		if (requestImgQueue == null) {
			// The cache directory is R.string.path_cache formatted with the app id, plus
			// "/images". For example, a pattern "cache/%s" with app id 42 gives "cache/42/images".
			// The first activity passed in is the one the queue is built with.
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
        }
		
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest request) {
		getRequestImgQueue(activity).add(request);
	}
	
   public static ImageLoader getImageLoader(Activity activity) {
	   if (mImageLoader == null) {
		   // The cache and the loader are created together on the first call, and the loader
		   // reuses the shared request queue.
		   mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
           mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
	   
	   return mImageLoader;
	}
   
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	/**
	 * Verifica daca aplicatia are servicii GPS enabled?
	 */
	private void setGpsEnabled(Boolean gps) {
		this.gpsEnabled = gps;
	}
	
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}
	
	public void setButtonLogout(Context context, boolean auth, boolean showInHome) {
		// Both values go through one editor. Each commit writes what has been put so far, so the
		// first commit saves only the auth flag.
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", auth).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", showInHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		// Defaults to false when no value has been stored.
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void enableBluetoothNotification(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		// commit writes synchronously. isEnabledBluetoothNotification reads false until the first
		// init stores true here.
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	/**
	 * Seteaza Layout Type pe App Layout Fixed Menu
	 */
	public void setAppLayoutFixedMenu(Boolean layout) {
		this.isLayoutFixedMenu = layout;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return this.isLayoutFixedMenu;
	}
	
	/**
	 * Seteaza Layout Type pe App Layout TAB
	 */
	public void setAppLayoutTab(Boolean layout) {
		this.isLayoutTab = layout;
	}
	
	/*
	 * Getter si Setter pentru layout de tip TAB slide
	 */	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean layout) {
		this.isLayoutTabSlide = layout;
	}
	
	public static void setUrbanairshipInfo(Context c, String sender, String key, String secret) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The object is written on the next line in any case. JSONObject.put with a null value
		// removes the key, so a null sender leaves out gcm_sender, and
		// registerToExternalPushService treats that as disabled.
		if (sender == null && key == null && secret == null) {
			editor.remove("urbanairship").commit();
		}
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", sender);
			infos.put("app_key", key);
			infos.put("app_secret", secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}
	
	public JSONObject getUrbanairshipInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		JSONObject pushInfo = null;
		try {
			// The default "{}" gives an empty object. Text that fails to parse leaves pushInfo
			// null, and the caller must handle that.
			pushInfo = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return pushInfo;
	}
	
	public static void setParseInfo(Context c, String applicationId, String clientKey) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Only when both are null is the "parse" key removed, and the next onCreate then takes the
		// disabled branch. If only clientKey is null, {"application_id": ...} is stored.
		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
		
	}
	
	public JSONObject getParseInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Starts as an empty object, so unparsable stored text returns {} rather than null, unlike
		// getUrbanairshipInfo.
		JSONObject pushInfo = new JSONObject();
		try {
			pushInfo = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pushInfo;
	}
	
	public void setTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the current time in epoch milliseconds.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns -1 when setTimeoutAuthentication has never run.
		return settings.getLong("auth_timeout", -1);
	}
	
	public boolean isFirstStart(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns true once and writes false in the same call. A second call, even within the same
		// launch, returns false until preferences are cleared.
		boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}
	
	/**
	 * Salveaza appsbuilderid intr-o shared preferences.
	 * 
	 * @param appsbuilderid
	 */
	public static void setSymeVioId(Context c, String appsbuilderid) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", appsbuilderid).commit();
	}
	
	public static String getSymeVioId(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns "" when no id has been saved. registerToExternalPushService puts that value into
		// the Parse installation as it is.
		return settings.getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}
	
	public void setServer(Activity activity, String serverUrl) {
		
		// Null or "" falls back to R.string.baseurl. The value is persisted so that getServer can
		// restore it in demo mode after the process restarts.
		if (serverUrl == null || TextUtils.isEmpty(serverUrl)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = serverUrl;
		}
		SharedPreferences settings = getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	public String getServer() {
		
		// In release mode the result is always R.string.baseurl, and it replaces any value set by
		// setServer. In demo mode the field is used, or the saved "server" value when the field is
		// null, or baseurl when neither exists.
		if (!isDemoApp()) {
			this.server = getString(R.string.baseurl);
		} else {
			if (this.server == null) {
				SharedPreferences settings = getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				this.server = settings.getString("server", getString(R.string.baseurl));
			}
		}
		
		return this.server;
	}
	
	public static int getAppId(Context c) {
		// A zero id is treated as unset and is parsed from the resource. A resource id of 0 is
		// re-parsed on every call.
		if (SymeVioApplication.APP_ID == 0) {
			APP_ID = Integer.parseInt(c.getString(R.string.app_id));
		}

		return SymeVioApplication.APP_ID;
	}
	
	/**
	 * Aceasta metoda returneaza identificator-ul care stocheaza feed-ul.
	 * 
	 * Sistem propietar pentru transmiterea de JSONObject intre doua activitati
	 * 
	 * @param activity
	 * @param feed
	 * @return String
	 */
	public String setNextFeed(Activity activity, JSONObject feed) {
		// The key is the current time in milliseconds. Two calls within the same millisecond get
		// the same key, and the second overwrites the first.
		String feedId = String.valueOf(System.currentTimeMillis());
		
		try {
			activity.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().putString(feedId, feed.toString()).commit();
		} catch (Exception e) {
			// A failure here, such as a null feed, is only logged. The id is still returned, and
			// getFeed for it then returns null.
			e.printStackTrace();
		}
		
	    return feedId;
	 }
	
	public JSONObject getFeed(Activity activity, String feedID) {
		// Entries are one-shot. The key is removed right after it is read, so a second getFeed
		// with the same id reads "" and fails to parse, and null is returned.
		String sFeeds = activity.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(feedID, "");

	    /*
	     * Delete after one call.
	    */
	    activity.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(feedID).commit();
	    
	    try {
	    	this.feeds = new JSONObject(sFeeds);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    	this.feeds = null;
	    }
	    
	    // Also kept in this.feeds, so the field always reflects the latest read, including null.
	    return this.feeds;
	}
	
	public static void setJsonApp(Context context, JSONObject lJsonObject) {
		
		// A null argument is ignored, and both the static copy and the stored "json" text stay as
		// they were.
		if (lJsonObject != null) {
			/*
			 * Obtine informatiile de layout ale aplicatiei.
			 */
			jsonApp = lJsonObject;
			
			SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putString("json", lJsonObject.toString()).commit();			
		}
	
	}
	
	public static JSONObject getJsonApp(Context context) {
		
		// Reloads in this order: the stored "json" text, then Utilities.getCacheJsonFile when that
		// text is empty. The result is then parsed into the static field.
		if (jsonApp == null) {
			
			/*
			 * Aplicatia a fost scoasa din memorie la un moment dat
			 * Datele se afla in shared preferences.
			 */
			SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");

			if (TextUtils.isEmpty(sInfos)) {
				/*
				 * Daca nu exista in shared preferences, citeste JSON-ul din cache.
				 */
				sInfos = Utilities.getCacheJsonFile(context);
			}
			
			try {
				// On a parse error jsonApp stays null, setJsonApp ignores null, and null is
				// returned.
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			/*
			 * Salveaza din nou JSON-ul in shared preferences.
			 */
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authenticate) {
		SharedPreferences settings = getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authenticate).commit();
	}
	
	/**
	 * Defaults to false when no login has been stored.
	 */
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	/**
	 * Mailing list email registered.
	 * 
	 * @param registered
	 */
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * Get singleton media player
	 * 
	 * @return MediaPlayer
	 */
	public MediaPlayer getMediaPlayer() {
		// Lazily created and kept for the life of the application, so playback state is shared
		// across activities.
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}
	
	public ABResult checkForIntegrity(Activity activity, JSONObject content) {
		// Returns FAILED when content is null, has no "categories" key, or has an empty categories
		// array. Otherwise it returns SUCCESS.
		if (content != null && content.has("categories")) {
			if (content.optJSONArray("categories").length() == 0) {
				return ABResult.FAILED;
			}
		} else {
			return ABResult.FAILED;
		}
		
		return ABResult.SUCCESS;
	}
	
	public enum ABResult {
		SUCCESS, FAILED
	}
	
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}
	
	/**
	 * Used by mailingList, promoPopup and beacons to signal that a step has ended. Every call in
	 * this class passes SUCCESS.
	 */
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}
	
	/**
	 * Listener SWIPE to REFRESH
	 */
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}
	
	/**
	 * Delogare user.
	 * 
	 * @param activity
	 * @param callback
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}
	
	/**
	 * Verifica daca este in modul de auth inainte de ce utilizatoru poate
	 * folosi aplicatia.
	 * 
	 * @param activity
	 * @param view
	 * @param content
	 * @param callback
	 * @param home
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject content, final OnABAuthListener callback, final boolean home) {
		JSONObject auth = null;
		boolean enable = true;
		
		try {
			// If pageoption is present but is not an object, optJSONObject returns null, the
			// chained call throws NullPointerException, and the catch below leaves auth null.
			if (content != null && content.has("pageoption")) {
				auth = content.optJSONObject("pageoption").optJSONObject("auth");
			}
			
			if (auth != null) {
				// "enable" defaults to true, so an auth object without that key still requires
				// authentication.
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		/*
		 * Daca "auth": {
			        "enable": true
			      }
		 */
		if (auth != null && enable) {
			// Example: {"pageoption":{"auth":{}}} runs Utilities.checkForAppAuth on the UI thread.
			// {"pageoption":{}} reports SUCCESS at once. A null activity means neither the check
			// nor the callback runs.
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, callback, home);
				}
			});
		} else {
			callback.onAuthListener(ABResult.SUCCESS);
		}
		
	}
	
	public static void prepareRunnableMainThread(final Activity parent, final Runnable runnable) {
		// With a null parent the runnable is dropped and runs on no thread.
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Seteaza buttonuri login interfaces.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			// The logout flags are cleared only when pageoption exists and has no "auth" key. A
			// missing pageoption leaves them unchanged. The catch covers a null configuration.
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Daca este activ mailingListEnabled, afiseaza utilizator-ului
	 * mesaj si cere-i adresa de email.
	 * 
	 * Inainte de a-I cere adresa de email ii afiseaza informatiile legate
	 * de mailingList.
	 * 
	 * @param activity
	 * @param callback
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		
		JSONObject mailingListOpt = Utilities.getMailingListEnabled(activity);
		
		// The prompt appears only when the options say enable is true and the user has not
		// registered or declined before. Both other paths report SUCCESS immediately.
		if (mailingListOpt != null && mailingListOpt.optBoolean("enable", false)) {
			if (!this.getMailingListRegistered()) {
				final String mailingListMessageThanks = mailingListOpt.optString("message_thx", "");
				final String mailingListMessage = mailingListOpt.optString("message", "");
				
				final Runnable yesClick = new Runnable() {
					
					@Override
					public void run() {
						
						Utilities.hideSoftwareKeyboard(activity);
						
						boolean cancel = false;
						
						EditText email = activity.findViewById(R.id.email);
						String value = email.getText().toString();
						
						EmailValidator ev = EmailValidator.getInstance();
						
						// Empty or invalid addresses show a retry message whose click does
						// nothing, and the callback is not called, so the flow waits for another
						// attempt.
						if (TextUtils.isEmpty(value) || !ev.isValid(value)) {
							cancel = true;
						}
						
						MessageBar mMessageBar = getAbMessageBar(activity, false);
						
						if (cancel) {
							mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
								}
							});
						} else {
							
							// The user is marked as registered before the request is sent, so a
							// failed POST does not bring the prompt back.
							setMailingListRegistered(true);
							
							activity.findViewById(R.id.login).setVisibility(View.GONE);
							
							HashMap<String, String> postParams = new HashMap<String, String>();
							
							String mailingListUrl = getServer() + activity.getString(R.string.mailing_list_register);
							
							postParams.put("email", value);
							
							// Posts the address to the server base plus
							// R.string.mailing_list_register. No listener is passed, so the
							// response is not read.
							Utilities.getRemoteFile(activity, mailingListUrl, postParams, null, false);
							
							mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
									// The chain continues only when the thank-you bar's OK is
									// tapped.
									callback.callback(ABResult.SUCCESS);
								}
							});
						}
					}
				};
				
				final Runnable noClick = new Runnable() {
					
					@Override
					public void run() {
						// Declining is stored the same way as registering, so the prompt is not
						// shown again.
						setMailingListRegistered(true);
						callback.callback(ABResult.SUCCESS);
					}
				};
				
				prepareRunnableMainThread(activity, new Runnable() {					
					@Override
					public void run() {
						
						View inflateView = Utilities.inflateLoginView(activity);
						
						Utilities.prepareDialogStyle(activity, inflateView);
						
						TextView messageView= inflateView.findViewById(R.id.message);
						EditText emailView = inflateView.findViewById(R.id.email);
						
						messageView.setText(mailingListMessage);
						emailView.setHint("email@");
						emailView.setText("");
						emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						emailView.setVisibility(View.VISIBLE);
						
						// yesClick and noClick are handed to Utilities.prepareRunnableAuth
						// together with the inflated view, with false as the last argument.
						Utilities.prepareRunnableAuth(activity, inflateView, yesClick, noClick, false);
					}
				});				

			} else {
				callback.callback(ABResult.SUCCESS);
			}			
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		
		Utilities.hideSoftwareKeyboard(activity);
		
		// The promo path is R.string.get_promo_popup formatted with the app id and appended to
		// getServer().
		String promoPopup = String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
		String url = getServer() + promoPopup;
		
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// A body that is not valid JSON throws here, and the catch below still reports
					// SUCCESS, so the popup step never stops the chain.
					JSONObject responseObj = new JSONObject(response._result);
					final String content = responseObj.optString("message");
					
					// An empty or missing "message" means there is no promo, and the listener
					// fires at once.
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = activity.findViewById( android.R.id.content );
						
						// post queues the inflation on the view's UI thread, because this download
						// callback need not run there.
						container.post(new Runnable() {
							@Override
							public void run() {
								// Inflates into the content root, so the popup is added over the
								// current screen. The listener fires only when OK is tapped.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = mContainer.findViewById(R.id.content);
								TextView mButton = mContainer.findViewById(R.id.mbButton);
								
								mButton.setText("OK");
								mButton.setOnClickListener( new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								
								// getServer() is the base URL, so relative links in the promo HTML
								// resolve against the server.
								mWebView.loadDataWithBaseURL(getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);		
	}
	
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray ABCategory) {
		
		// position is a path of indices. Every index except the last steps into that entry's
		// "child" array, and the last selects the entry whose "child" is replaced.
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				for (i=0; i < position.size() - 1; i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}				
				// After the loop, i equals position.size() - 1. For example, [2,0] sets
				// categories[2].child[0].child. Only the in-memory tree returned by getJsonApp
				// changes, and nothing is written to preferences.
				categories.getJSONObject(position.get(i)).put("child", ABCategory);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		JSONObject content = SymeVioApplication.getJsonApp(activity);
		// A null or empty path returns the whole configuration. Otherwise the same index walk as
		// addContentToTree is used, so [1] gives categories[1].
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = content.getJSONArray("categories");
				int i = 0;
				for (i=0; i < position.size() - 1; i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				content = categories.getJSONObject(position.get(i));
			} catch (NullPointerException e) {
				e.printStackTrace();
				// A broken path, such as an index out of range or a missing "child", returns null
				// instead of a partial node.
				content = null;
			} catch (JSONException e) {
				e.printStackTrace();
				content = null;
			}
		}
		
		return content;
	}
	
	/**
	 * Facebook Click Login.
	 * 
	 * "authoptions": {
	    "facebook": {
	      "enable": true,
	      "appid": "YOUR_FACEBOOK_APP_ID"
	    }
	   },
	 * 
	 * @param activity
	 * @param appId
	 * @param savedInstanceState
	 * @param authCallback
	 */
	public void facebookLoginClicked(Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener authCallback) {
		
		// The listener is kept in a field because the result arrives later in call, not from this
		// method.
		this.authCallback = authCallback;
		
		/*
		 * Register facebook SDK
		 */
		Session session = null;
		
		if (session == null) {
			if (savedInstanceState != null) {
				// A session saved in the bundle is restored first. A new session built with appId
				// is used only when nothing can be restored.
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(appId).build();
			}
			Session.setActiveSession(session);
			// A session that already has a cached token is opened at once, without waiting for the
			// checks below.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		// Opening is attempted only from the created, failed-login or closed states. Without
		// network, a message is shown and no auth callback runs.
		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {

			if (Utilities.isNetworkAvailable(activity)) {
				// A never-opened session is opened directly. A closed one goes through
				// openActiveSession with the login UI allowed.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
		
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every state change goes to facebookView, which acts only when the session is open.
		facebookView(session);
	}
	
	private void facebookView(final Session session) {
		
		if (session.isOpened()) {
			
			// The login flag is saved before the background registration, so it reads true even if
			// that request fails.
			setFacebookPreferences(true);
			
			// Posts the access token from a separate thread to the facebook_register path,
			// formatted with the app id.
			new Thread( new Runnable() {
				
				@Override
				public void run() {
					HashMap<String, String> postParams = new HashMap<String, String>();
					String facebook_register_url = getServer() + String.format(getString(R.string.facebook_register), getAppId(SymeVioApplication.this));
					
					postParams.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), facebook_register_url, postParams, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							JSONObject jResponse;
							try {
								jResponse = new JSONObject(sResponse);
								// A missing "user_profile" makes opt return null and toString
								// throw. The empty catch then leaves the saved profile unchanged.
								setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch ( Exception e ) {
							}
						}
					}, false);
				}
			}).start();
			
			// Runs right after the thread starts, so the listener gets SUCCESS before the server
			// has answered.
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}
	
	public void onClickLogout(final Activity activity) {
		final Session session = Session.getActiveSession();
		// The preference is cleared only when an open or opening session exists. Otherwise nothing
		// changes.
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			setFacebookPreferences(false);
		}
	}
	
	/**
	 * Salveaza beacons din JSON-ul aplicatiei in baza de date locala
	 * si apoi verifica bluetooth-ul.
	 *  
	 * @param activity
	 * @param callback
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		
		// With no beacons configured, the step reports SUCCESS at once and the database is not
		// opened.
		if (SymeVioApplication.hasBeacons(activity) == false) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject jsonApp = getJsonApp(getApplicationContext());
			JSONArray ibeacons = jsonApp.optJSONArray("beacons");
			
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				
				 // Open your database..
				dbHelper.open();
				// All stored beacons are disabled first. The loop below then updates or inserts
				// each configured id, and rows not in the configuration are left as
				// disableAllBeacons leaves them.
				dbHelper.disableAllBeacons();
				Cursor cursor = dbHelper.getAllBeacons();
				
				while (cursor.moveToNext()) {
					// Collects the existing ids so that each configured beacon is updated when its
					// id is already stored and added otherwise.
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				
				for (int x=0; x<ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					
					if (ids.contains(ibeacon.optInt("id"))) {
						// Missing fields take the opt defaults: 0 for ints, NaN for doubles, ""
						// for strings and false for "enabled".
						dbHelper.updateBeacon(ibeacon.optInt("id"),
								  			  ibeacon.optBoolean("enabled"),
								  			  ibeacon.optString("uuid"),
								  			  ibeacon.optInt("major"),
								  			  ibeacon.optInt("minor"),
								  			  ibeacon.optDouble("longitude"),
								  			  ibeacon.optDouble("latitude"),
								  			  ibeacon.optString("message"),
								  			  ibeacon.optString("redirect_url"),
								  			  ibeacon.optString("distance"),
								  			  ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"),
								  		   ibeacon.optBoolean("enabled"),
								  		   ibeacon.optString("uuid"),
								  		   ibeacon.optInt("major"),
								  		   ibeacon.optInt("minor"),
								  		   ibeacon.optDouble("longitude"),
								  		   ibeacon.optDouble("latitude"),
								  		   ibeacon.optString("message"),
								  		   ibeacon.optString("redirect_url"),
								  		   ibeacon.optString("distance"),
								  		   ibeacon.optInt("timeout")
								  		   );
					}
				}

				dbHelper.close();
				
				// The callback reports SUCCESS whatever answer verifyBluetooth returns. The
				// database is closed before this check.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean answer) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			} 
		}
	}
	
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context) {
		String userProfile = getUserProfile(context);
		
		// A profile counts as present only when it is longer than 3 characters. The default "" and
		// "{}" give false, and {"a":1} gives true.
		if (userProfile.length() > 3) {
			return true;
		} else {
			return false;
		}
	}
	
	public interface OnSuccessListener {
		public void callback(boolean response);
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public abstract void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public abstract void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public abstract void onAsyncDownloadComplete(JSONObject response);
	}

	/**
	 * _result carries the downloaded body, which the callbacks in this class parse as JSON.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
}
