/*
 * STAND-IN for Google Play services (Google sign-in), an outside service that can't be had here.
 * Written from the calls AsyncGoogleAuth, GTalkOAuth and GoogleSigninActivity make; it is not
 * the library's code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A refusal the user can lift by going through the activity of getIntent().
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
