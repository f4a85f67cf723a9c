/*
 * Stand-in for Google Play services' client callbacks (LocationClient is not served).
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);
	}
}
