/*
 * Stand-in for Urban Airship's config options (the push service is not to be had here).
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
