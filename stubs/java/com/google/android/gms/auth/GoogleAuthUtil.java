/*
 * STAND-IN for Google Play services (Google sign-in), an outside service that can't be had here.
 * Written from the calls AsyncGoogleAuth, GTalkOAuth and GoogleSigninActivity make; it is not
 * the library's code.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * getToken gives a code for a Google account of the device without asking anyone: the code is
 * made from the account name, "google-code:" + accountName. An account the device's
 * AccountManager does not hold (type "com.google") is refused with
 * GoogleAuthException("BadUsername").
 */
public class GoogleAuthUtil {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope, Bundle extras)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return "google-code:" + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
