/*
 * STAND-IN for Google Play services (Google sign-in), an outside service that can't be had here.
 * Written from the calls AsyncGoogleAuth, GTalkOAuth and GoogleSigninActivity make; it is not
 * the library's code.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
