/*
 * STAND-IN for Google Play services (Google sign-in), an outside service that can't be had here.
 * Written from the calls AsyncGoogleAuth, GTalkOAuth and GoogleSigninActivity make; it is not
 * the library's code.
 */
package com.google.android.gms.auth;

/**
 * The sign-in service refused to give a token.
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
