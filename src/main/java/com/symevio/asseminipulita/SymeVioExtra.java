/*
 * Connects a location client, kept in the static SymeVioApplication.mLocationClient, but only when
 * the app reports GPS enabled. The connection callback only logs.
 */
package com.symevio.asseminipulita;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class SymeVioExtra {
	private static final String TAG = "SymeVioExtra";
	
	/**
	 * Starts the location client when the app has GPS services enabled.
	 */
	public void initUserLocationRetrieve(Activity activity, SymeVioApplication application) {
		if (application.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}
	
	public void setUserLocationRetrieve(Context context) {
		// Replaces any client stored before; connect is asynchronous, so onConnected runs later.
		SymeVioApplication.mLocationClient = new LocationClient(context, new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.i(TAG, "location client connected");
			}
		});
		SymeVioApplication.mLocationClient.connect();
	}
}
