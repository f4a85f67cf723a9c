/*
 * Robolectric tests of SymeVioApplication and its helpers. Each test uses the real application, a
 * fresh activity and the app's shared preferences from setUp. They cover push setup in onCreate
 * and the init modes. They also cover the three sources of the app JSON, walking the category
 * tree, one-time feeds, and the integrity and auth checks. The rest cover beacon syncing into
 * SQLite, the message bar and the choice of last location. A Result object stands in as listener
 * wherever a callback is needed, and the tests read what it received through value.
 */
package com.symevio.asseminipulita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.symevio.asseminipulita.SymeVioApplication.ABMode;
import com.symevio.asseminipulita.SymeVioApplication.ABResult;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private SymeVioApplication app;
	private Activity activity;
	private SharedPreferences preferences;
	
	@Before
	public void setUp() {
		app = (SymeVioApplication) RuntimeEnvironment.getApplication();
		activity = Robolectric.setupActivity(Activity.class);
		preferences = app.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	@Test
	public void startWithPushInfoInitialisesParseAndUrbanAirship() {
		// The ids and push keys stored before onCreate decide which services start. The Parse
		// installation then carries the appsbuilderid, and its id is kept as service_parse for
		// registerDevice to send.
		SymeVioApplication.setSymeVioId(app, "AB1");
		SymeVioApplication.setParseInfo(app, "parse-app", "parse-key");
		SymeVioApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
		app.onCreate();
		
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		assertEquals("AB1", installation.get("appsbuilderid"));
		assertEquals(installation.getInstallationId(), preferences.getString("service_parse", null));
		assertEquals("sender", UAirship.shared().getAirshipConfigOptions().gcmSender);
		assertEquals("key", UAirship.shared().getAirshipConfigOptions().developmentAppKey);
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}
	
	@Test
	public void startWithoutPushInfoLeavesThemOff() {
		// With an empty sender and no Parse info, onCreate writes no service_parse key and leaves
		// UAirship unstarted.
		SymeVioApplication.setUrbanairshipInfo(app, "", "key", "secret");
		app.onCreate();
		
		assertFalse(preferences.contains("service_parse"));
		assertNull(UAirship.shared());
	}
	
	@Test
	public void initInReleaseModeSetsTheAppUp() {
		Result mode = new Result();
		// An activity started without the push extra runs init in RELEASE mode, which sets the
		// server, enables GPS and Bluetooth notices, and creates the location client.
		app.init(activity, mode);
		
		assertEquals(ABMode.RELEASE, mode.value);
		assertEquals(app.getString(R.string.baseurl), app.getServer());
		assertTrue(app.getGpsEnabled());
		assertTrue(app.isEnabledBluetoothNotification(app));
		assertEquals(1, SymeVioApplication.getAppId(app));
		assertNotNull(SymeVioApplication.mLocationClient);
	}
	
	@Test
	public void initFromAPushSetsNothing() {
		Intent push = new Intent().putExtra(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT, "Bins are out");
		Result mode = new Result();
		// The push extra switches init to PUSH mode, in which none of those settings are made.
		app.init(Robolectric.buildActivity(Activity.class, push).setup().get(), mode);
		
		assertEquals(ABMode.PUSH, mode.value);
		assertFalse(app.getGpsEnabled());
		assertFalse(app.isEnabledBluetoothNotification(app));
		assertNull(SymeVioApplication.mLocationClient);
	}
	
	@Test
	public void appJsonComesFromMemoryThenPreferencesThenCacheFile() throws Exception {
		JSONObject json = new JSONObject("{\"categories\": [{\"title\": \"News\"}]}");
		// First source: the object held in memory comes back as the same instance.
		SymeVioApplication.setJsonApp(app, json);
		assertSame(json, SymeVioApplication.getJsonApp(app));
		
		// After onCreate the same text comes back, read from the json preference.
		app.onCreate();
		assertEquals(json.toString(), SymeVioApplication.getJsonApp(app).toString());
		
		preferences.edit().remove("json").commit();
		File cache = new File(app.getCacheDir(), "symevio/1/app.json");
		cache.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cache);
		out.write("{\"categories\": []}".getBytes("UTF-8"));
		out.close();
		// With the preference removed, the cache file is read and written back to the json
		// preference in compact form.
		app.onCreate();
		assertEquals(0, SymeVioApplication.getJsonApp(app).getJSONArray("categories").length());
		assertEquals("{\"categories\":[]}", preferences.getString("json", ""));
	}
	
	@Test
	public void categoryTreeIsWalkedByPosition() throws Exception {
		SymeVioApplication.setJsonApp(app, new JSONObject("{\"categories\": [{\"title\": \"Waste\", \"child\": [{\"title\": \"Paper\"}, {\"title\": \"Glass\"}]}]}"));
		// A path gives child indices level by level: 0 picks Waste among the categories, and 1
		// picks Glass among its children.
		ArrayList<Integer> glass = new ArrayList<Integer>(Arrays.asList(0, 1));
		assertEquals("Glass", SymeVioApplication.getABCategory(activity, glass).getString("title"));
		
		// addContentToTree sets the array as the child list of the node at the path.
		app.addContentToTree(activity, glass, new JSONArray("[{\"title\": \"Green bins\"}]"));
		assertEquals("Green bins", SymeVioApplication.getABCategory(activity, glass).getJSONArray("child").getJSONObject(0).getString("title"));
		
		ArrayList<Integer> outside = new ArrayList<Integer>(Arrays.asList(0, 5));
		// A path past the end of a child array adds nothing, and getABCategory gives null for it;
		// the empty path gives the root app JSON.
		app.addContentToTree(activity, outside, new JSONArray());
		assertNull(SymeVioApplication.getABCategory(activity, outside));
		assertSame(SymeVioApplication.getJsonApp(app), SymeVioApplication.getABCategory(activity, new ArrayList<Integer>()));
	}
	
	@Test
	public void feedIsReadOnce() throws Exception {
		// setNextFeed keeps the feed in preferences under the returned id, and getFeed removes
		// that key as it reads it.
		String feedId = app.setNextFeed(activity, new JSONObject("{\"title\": \"News\"}"));
		assertEquals("News", app.getFeed(activity, feedId).getString("title"));
		assertFalse(preferences.contains(feedId));
	}
	
	@Test
	public void integrityNeedsCategories() throws Exception {
		// null, a missing key and an empty categories array all fail; a single entry passes, even
		// when it is empty.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, new JSONObject("{\"categories\": [{}]}")));
	}
	
	@Test
	public void authCheck() throws Exception {
		Result result = new Result();
		// Without an auth entry in pageoption, no login is needed.
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {}}"), result, true);
		assertEquals(ABResult.SUCCESS, result.value);
		
		app.setUserProfile(app, "{\"name\": \"Ana\"}");
		result = new Result();
		// With auth required but a user profile kept, the check succeeds without showing the
		// dialog.
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {\"auth\": {}}}"), result, true);
		assertEquals(ABResult.SUCCESS, result.await());
		
		app.setButtonLogout(app, true, true);
		SymeVioApplication.setJsonApp(app, new JSONObject("{}"));
		// checkForAuth leaves the logout flags alone when the JSON has no pageoption, and clears
		// them when pageoption has no auth.
		app.checkForAuth(activity);
		assertTrue(app.getButtonLogoutEnabled(app));
		SymeVioApplication.setJsonApp(app, new JSONObject("{\"pageoption\": {}}"));
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(app));
		assertFalse(app.isButtonMenuLogoutHome(app));
	}
	
	@Test
	public void beaconsAreStoredAndBluetoothAsked() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		// Rows 1 and 3 exist before the sync, while the JSON holds beacons 1 and 2.
		db.addBeacon(1, true, "u", 1, 1, 9.0, 39.0, "old", "", "near", 10);
		db.addBeacon(3, true, "u", 1, 3, 9.0, 39.0, "dropped", "", "near", 10);
		db.close();
		SymeVioApplication.setJsonApp(app, new JSONObject("{\"beacons\": ["
				+ "{\"id\": 1, \"enabled\": true, \"uuid\": \"u\", \"major\": 1, \"minor\": 1, \"message\": \"new\"},"
				+ "{\"id\": 2, \"enabled\": true, \"uuid\": \"u\", \"major\": 1, \"minor\": 2, \"message\": \"added\"}]}"));
		
		Result result = new Result();
		// The sync rewrites 1, adds 2 and keeps 3 with enabled 0, which is the
		// disable-all-then-update-or-insert pattern of DBBeaconsAdapter.
		app.beacons(activity, result);
		
		assertEquals(ABResult.SUCCESS, result.value);
		db.open();
		Cursor cursor = db.getAllBeacons();
		String rows = "";
		while (cursor.moveToNext()) {
			rows += cursor.getInt(cursor.getColumnIndex("_id")) + cursor.getString(cursor.getColumnIndex("message"))
					+ cursor.getInt(cursor.getColumnIndex("enabled")) + " ";
		}
		cursor.close();
		db.close();
		assertEquals("1new1 2added1 3dropped0 ", rows);
		// The started request intent shows the sync found Bluetooth off and asked the system to
		// turn it on.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
	}
	
	@Test
	public void messageBarButtonHidesItAndCallsItsListener() {
		Result clicked = new Result();
		// show finds the bar by id in the activity, so getAbMessageBar must have placed it there
		// already.
		app.getAbMessageBar(activity, false).show("Saved.", "OK", -1, clicked);
		View bar = activity.findViewById(R.id.messageBar);
		assertEquals("Saved.", ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString());
		
		bar.findViewById(R.id.mbButton).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(true, clicked.value);
	}
	
	@Test
	public void locationClientGivesTheNewestLastLocation() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setTime(1000);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setTime(2000);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		
		// With both providers known, the client gives the fix with the later time: the network fix
		// at 2000 over the GPS fix at 1000.
		assertSame(network, SymeVioApplication.getGoogleServicesLocationClient(app).getLastLocation());
	}
}
