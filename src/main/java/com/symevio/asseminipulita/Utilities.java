/*
 * Static helpers for the app's server work. getRemoteFile does all HTTP on a new thread and hands
 * the body to a listener, and serverUrl builds each address from the server and the app id. Login
 * builds a dialog inside the activity's content and posts the credentials. On a user_profile
 * answer it records the profile, the timeout and the logout flags, then calls back SUCCESS. Device
 * registration, logout and the cached app JSON reuse the same download path, and shared
 * preferences hold the push services' ids that registerDevice sends.
 */
package com.symevio.asseminipulita;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.symevio.asseminipulita.SymeVioApplication.ABResult;
import com.symevio.asseminipulita.SymeVioApplication.DownloadData;
import com.symevio.asseminipulita.SymeVioApplication.OnABAuthListener;
import com.symevio.asseminipulita.SymeVioApplication.OnAsyncDownloadCompleteListener;
import com.symevio.asseminipulita.SymeVioApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {
	private static final String TAG = "Utilities";
	
	/**
	 * Prefix of the preference keys under which setServiceEvent keeps the services' ids.
	 */
	private static final String SERVICE = "service_";
	
	/**
	 * Downloads url: a GET when post is null, else a form POST, on a background thread. The
	 * listener, when given, gets the body there, or null on failure. With appJson the good body
	 * is also kept in the file that getCacheJsonFile reads.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> post, final OnAsyncDownloadCompleteListener listener, final boolean appJson) {
		// Each call starts its own thread, so listeners run off the main thread and calls may
		// finish in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadData data = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Keys and values are URL-encoded and joined with &, in the map's iteration
					// order; for example a="1 b" and c="x" give a=1+b&c=x.
					if (post != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> field : post.entrySet()) {
							form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"));
							form.append("=").append(URLEncoder.encode(field.getValue(), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					// Any status other than 200 leaves _result null, and listeners read null as
					// failure.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						data._result = read(connection.getInputStream());
						if (appJson) {
							File file = cacheJsonFile(context);
							// Creates the cache folder on first write. A failed write is logged,
							// yet _result keeps the body already read.
							file.getParentFile().mkdirs();
							OutputStream out = new FileOutputStream(file);
							out.write(data._result.getBytes("UTF-8"));
							out.close();
						}
					}
					connection.disconnect();
				} catch (IOException e) {
					Log.e(TAG, "download failed: " + url, e);
				}
				// Called both after a good body and after a caught IOException.
				if (listener != null) {
					listener.onAsyncDownloadComplete(data);
				}
			}
		}).start();
	}
	
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream in 8 KB chunks and decodes as UTF-8 only at the end, so a
		// multibyte character split across chunks stays whole.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
	
	private static File cacheJsonFile(Context context) {
		// path_cache is a format that takes the app id; with app id 1 the tests expect
		// symevio/1/app.json under the cache directory.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
	}
	
	/**
	 * The app JSON kept by the last download of it, "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return read(new FileInputStream(cacheJsonFile(context)));
		} catch (IOException e) {
			// A missing or unreadable file gives an empty string instead of an exception.
			return "";
		}
	}
	
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(SymeVioApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Keeps the id that a push service gave this device, for registerDevice to send.
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		// commit writes at once; for example service parse is kept under the key service_parse.
		preferences(context).edit().putString(SERVICE + service, id).commit();
	}
	
	/**
	 * Registers the device and its services' ids; the server answers with its appsbuilderid.
	 */
	public static void registerDevice(final Activity activity) {
		HashMap<String, String> device = new HashMap<String, String>();
		// String.valueOf gives the text "null" when the setting is missing, so the field is always
		// sent.
		device.put("device_id", String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
		device.put("model", Build.MODEL);
		// Each preference key with the service_ prefix is sent under the rest of its name, so
		// service_parse becomes the field parse.
		for (Map.Entry<String, ?> entry : preferences(activity).getAll().entrySet()) {
			if (entry.getKey().startsWith(SERVICE)) {
				device.put(entry.getKey().substring(SERVICE.length()), String.valueOf(entry.getValue()));
			}
		}
		
		getRemoteFile(activity, serverUrl(activity, R.string.register_device), device, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// parseJson turns a null or malformed body into an empty object, so a failed
				// request leaves the stored id unchanged.
				String appsbuilderid = parseJson(response._result).optString("appsbuilderid");
				if (!TextUtils.isEmpty(appsbuilderid)) {
					SymeVioApplication.setSymeVioId(activity, appsbuilderid);
				}
			}
		}, false);
	}
	
	/**
	 * The server's URL of a path resource that takes the app id.
	 */
	static String serverUrl(Activity activity, int path) {
		// The path string is a format filled with the app id, then appended to getServer with no
		// separator added.
		return ((SymeVioApplication) activity.getApplication()).getServer() + String.format(activity.getString(path), SymeVioApplication.getAppId(activity));
	}
	
	private static JSONObject parseJson(String body) {
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			return new JSONObject();
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, and that counts as unavailable.
		return network != null && network.isConnected();
	}
	
	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token, so nothing is hidden.
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
	
	/**
	 * Adds a new login dialog to the activity's content, in place of one left there.
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		View old = content.findViewById(R.id.login);
		// Removing the earlier dialog first keeps a single login view in the content, so the ids
		// looked up later belong to the new one.
		if (old != null) {
			content.removeView(old);
		}
		View login = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(login);
		return login;
	}
	
	/**
	 * Shows the dialog over the screen; being clickable, it keeps touches off the screen behind.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setClickable(true);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}
	
	/**
	 * Yes runs yes; no hides the dialog and runs no. A required dialog has no no button.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean required) {
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		// A required dialog hides no, so the user cannot dismiss it without logging in.
		noButton.setVisibility(required ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The yes handler leaves the dialog open; authenticated hides it after a good
				// login.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}
	
	/**
	 * The login dialog, unless a user profile is kept: email and password go to the server, and
	 * the Facebook button shows when the app JSON enables it. A home dialog is required.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener callback, final boolean home) {
		final SymeVioApplication app = (SymeVioApplication) activity.getApplication();
		
		// A kept user profile counts as logged in, so the dialog is skipped and the callback runs
		// at once on the caller's thread.
		if (app.enabledUserProfile(activity)) {
			callback.onAuthListener(ABResult.SUCCESS);
			return;
		}
		
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		
		final EditText email = login.findViewById(R.id.email);
		final EditText password = login.findViewById(R.id.password);
		((TextView) login.findViewById(R.id.message)).setText("Please log in.");
		email.setHint("email@");
		email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		
		JSONObject authOptions = SymeVioApplication.getJsonApp(activity).optJSONObject("authoptions");
		final JSONObject facebook = authOptions == null ? null : authOptions.optJSONObject("facebook");
		// The button shows only when authoptions.facebook.enable is true; otherwise it keeps its
		// layout visibility.
		if (facebook != null && facebook.optBoolean("enable")) {
			View facebookButton = login.findViewById(R.id.facebook);
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.facebookLoginClicked(activity, facebook.optString("appid"), null, new OnABAuthListener() {
						@Override
						public void onAuthListener(ABResult result) {
							authenticated(activity, login, callback, home);
						}
					});
				}
			});
		}
		
		final Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("username", email.getText().toString());
				postParams.put("password", password.getText().toString());
				
				getRemoteFile(activity, serverUrl(activity, R.string.auth_login), postParams, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						// Success is recognised only by a user_profile object in the answer; a
						// null or non-JSON body reads as a wrong login.
						final JSONObject profile = parseJson(response._result).optJSONObject("user_profile");
						// The listener runs on the download thread, so view changes are posted to
						// the main thread.
						SymeVioApplication.prepareRunnableMainThread(activity, new Runnable() {
							@Override
							public void run() {
								if (profile != null) {
									app.setUserProfile(activity, profile.toString());
									authenticated(activity, login, callback, home);
								} else {
									// RETRY has no listener; the login dialog stays open for
									// another try.
									app.getAbMessageBar(activity, false).show("Wrong email or password.", "RETRY", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};
		
		final Runnable noClick = new Runnable() {
			@Override
			public void run() {
				callback.onAuthListener(ABResult.FAILED);
			}
		};
		
		// home makes the dialog required, which hides its no button.
		prepareRunnableAuth(activity, login, yesClick, noClick, home);
	}
	
	private static void authenticated(Activity activity, View login, OnABAuthListener callback, boolean home) {
		SymeVioApplication app = (SymeVioApplication) activity.getApplication();
		// The timeout and logout flags are saved before SUCCESS is reported, so the caller's
		// invalidateOptionsMenu already sees the logout flag.
		app.setTimeoutAuthentication(activity);
		app.setButtonLogout(activity, true, home);
		login.setVisibility(View.GONE);
		callback.onAuthListener(ABResult.SUCCESS);
	}
	
	/**
	 * Tells the server, then forgets the user: profile, logout buttons and Facebook session.
	 */
	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {
		final SymeVioApplication app = (SymeVioApplication) activity.getApplication();
		// The empty map makes this a POST with an empty form instead of a GET.
		getRemoteFile(activity, serverUrl(activity, R.string.auth_logout), new HashMap<String, String>(), new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// Local state is cleared whatever the server answered, including after a failed
				// request.
				app.setUserProfile(activity, "");
				app.setButtonLogout(activity, false, false);
				app.onClickLogout(activity);
				if (callback != null) {
					callback.onAsyncDownloadComplete(response);
				}
			}
		}, false);
	}
	
	public static JSONObject getMailingListEnabled(Activity activity) {
		// null when the app JSON has no mailinglist object.
		return SymeVioApplication.getJsonApp(activity).optJSONObject("mailinglist");
	}
	
	/**
	 * True when Bluetooth is on; when it is off, asks the system to turn it on.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean enabled = adapter != null && adapter.isEnabled();
		// With no adapter the device has no Bluetooth, so no request is made and the listener gets
		// false.
		if (adapter != null && !enabled) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
		// Reports the state from before the request, so Bluetooth turned on through the system
		// dialog is not seen here.
		listener.callback(enabled);
	}
	
	static class FileRequestQueue {
	}
}
