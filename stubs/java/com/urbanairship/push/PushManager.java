/*
 * Stand-in for Urban Airship's push manager (the push service is not to be had here): it keeps
 * the notifications flag.
 */
package com.urbanairship.push;

public class PushManager {
	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
