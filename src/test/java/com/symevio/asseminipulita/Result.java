package com.symevio.asseminipulita;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.symevio.asseminipulita.Other.MessageBar;
import com.symevio.asseminipulita.SymeVioApplication.ABMode;
import com.symevio.asseminipulita.SymeVioApplication.ABResult;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Keeps what the app's listeners are called with, and waits for the app's background work.
 */
class Result implements SymeVioApplication.OnJobCompleteListener, SymeVioApplication.OnABAuthListener,
		SymeVioMain.OnABModeListener, SymeVioApplication.OnAsyncDownloadCompleteListener, MessageBar.OnMessageClickListener,
		Response.Listener<Bitmap>, ImageLoader.ImageListener {
	volatile Object value;
	
	public void callback(ABResult result) {
		value = result;
	}
	
	public void onAuthListener(ABResult result) {
		value = result;
	}
	
	public void callback(ABMode mode) {
		value = mode;
	}
	
	public void onAsyncDownloadComplete(SymeVioApplication.DownloadData response) {
		value = response;
	}
	
	public void onMessageClick() {
		value = true;
	}
	
	public void onResponse(Bitmap bitmap) {
		value = bitmap;
	}
	
	public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
		if (container.getBitmap() != null) {
			value = container.getBitmap();
		}
	}
	
	public void onErrorResponse(VolleyError error) {
		value = error;
	}
	
	Object await() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return value != null;
			}
		});
		return value;
	}
	
	/**
	 * The view once it shows.
	 */
	static <T extends View> T shown(final Activity activity, final int id) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				View view = activity.findViewById(id);
				return view != null && view.getVisibility() == View.VISIBLE;
			}
		});
		return activity.findViewById(id);
	}
	
	/**
	 * Runs the main looper, its clock going with the time, until done, while the app's threads work.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.call());
	}
}
