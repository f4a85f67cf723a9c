/*
 * Stand-in for the Facebook SDK's session states (the sign-in service is not to be had here).
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
