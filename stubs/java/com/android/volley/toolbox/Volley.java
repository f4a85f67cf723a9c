/*
 * Stand-in for the Volley helper the app was written against: the served Volley 1.0.19 has no
 * newRequestQueue(Context, String). This one method hands on to the served Volley classes.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	/**
	 * A started queue whose disk cache lies in the given folder under the app's cache dir.
	 */
	public static RequestQueue newRequestQueue(Context context, String folder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), folder)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
