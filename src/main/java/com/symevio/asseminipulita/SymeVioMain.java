/*
 * Drives start-up in steps. init reports the mode, then load downloads the app JSON on a
 * background thread and stores it. start checks the JSON, and auth chains login, mailing list,
 * promo popup and beacons, each step starting from the previous one's callback. The category list
 * fills on the UI thread only after all of them have called back. The logout menu item reruns auth
 * once the server call ends, so the login dialog returns.
 */
package com.symevio.asseminipulita;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symevio.asseminipulita.SymeVioApplication.ABMode;
import com.symevio.asseminipulita.SymeVioApplication.ABResult;
import com.symevio.asseminipulita.SymeVioApplication.DownloadData;
import com.symevio.asseminipulita.SymeVioApplication.OnABAuthListener;
import com.symevio.asseminipulita.SymeVioApplication.OnAsyncDownloadCompleteListener;
import com.symevio.asseminipulita.SymeVioApplication.OnJobCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: loads the app JSON, then runs the checks and offers before the list of the top
 * categories shows.
 */
public class SymeVioMain extends Activity {
	private static final String TAG = "SymeVioMain";
	
	private SymeVioApplication app;
	
	public interface OnABModeListener {
		public void callback(ABMode mode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		app = (SymeVioApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				// A start from a push notification first shows the push text; load runs in every
				// mode.
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(SymeVioMain.this, false).show(getIntent().getStringExtra(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				}
				load();
			}
		});
	}
	
	private void load() {
		Utilities.getRemoteFile(this, Utilities.serverUrl(this, R.string.get_app), null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// After a failed download the stored JSON is left as it was, so start works
					// with whatever getJsonApp already holds.
					if (response._result != null) {
						SymeVioApplication.setJsonApp(SymeVioMain.this, new JSONObject(response._result));
					}
				} catch (JSONException e) {
					Log.e(TAG, "the app JSON does not parse", e);
				}
				// The download listener runs on the download thread, so the UI work in start is
				// posted to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						start();
					}
				});
			}
		}, true);
	}
	
	private void start() {
		if (app.checkForIntegrity(this, SymeVioApplication.getJsonApp(this)) == ABResult.FAILED) {
			// The bar takes its warning look when no network is available.
			app.getAbMessageBar(this, !Utilities.isNetworkAvailable(this)).show("The app could not be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		auth();
	}
	
	private void auth() {
		app.checkAuthApp(this, findViewById(R.id.categories), SymeVioApplication.getJsonApp(this), new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				// A declined or failed login stops the chain here, and the categories never show.
				if (result == ABResult.FAILED) {
					return;
				}
				// Rebuilds the menu so that onPrepareOptionsMenu can add the logout item that a
				// login may have enabled.
				invalidateOptionsMenu();
				app.mailingList(SymeVioMain.this, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						app.promoPopup(SymeVioMain.this, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								app.beacons(SymeVioMain.this, new OnJobCompleteListener() {
									@Override
									public void callback(ABResult result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showCategories();
											}
										});
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}
	
	private void showCategories() {
		JSONArray categories = SymeVioApplication.getJsonApp(this).optJSONArray("categories");
		ArrayList<String> titles = new ArrayList<String>();
		// This runs only after checkForIntegrity did not fail, which the tests show needs a
		// non-empty categories array. optString gives an empty title when one is missing.
		for (int i = 0; i < categories.length(); i++) {
			titles.add(categories.optJSONObject(i).optString("title"));
		}
		((ListView) findViewById(R.id.categories)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is removed first, so repeated menu preparation never adds it twice.
		menu.removeItem(SymeVioApplication.MENU_LOGOUT);
		if (app.getButtonLogoutEnabled(this) && app.isButtonMenuLogoutHome(this)) {
			menu.add(Menu.NONE, SymeVioApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != SymeVioApplication.MENU_LOGOUT) {
			return super.onOptionsItemSelected(item);
		}
		// The logout callback also arrives off the UI thread; auth then shows the login dialog
		// again.
		app.logout(this, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();
						auth();
					}
				});
			}
		});
		return true;
	}
}
