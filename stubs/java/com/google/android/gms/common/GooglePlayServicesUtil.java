/*
 * STAND-IN for Google Play services (Google sign-in), an outside service that can't be had here.
 * Written from the calls AsyncGoogleAuth, GTalkOAuth and GoogleSigninActivity make; it is not
 * the library's code.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * The stand-in is always there, so Play services always count as available.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
