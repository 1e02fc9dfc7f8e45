/*
 * Fetches a Google auth token for one account and scope off the main thread and reports it to a
 * Callback. A missing account or a failed getToken call yields null, which becomes
 * onGoogleAuthFailure. A consent-required error starts the consent activity and yields a marker
 * for which nothing is reported. A result that arrives before a callback is attached is held in
 * lastResult and delivered when setCallback supplies one.
 */
package com.valdalia.iwi.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.valdalia.iwi.util.IWILOG;

import java.io.IOException;

public class AsyncGoogleAuth extends AsyncTask<Void, Void, String> {
	/**
	 * The request code the consent intent is started with, returned to that activity's result
	 * handler.
	 */
	public static final int REQUEST_AUTH = 9;
	private static final String WAIT_ACCOUNT_APPROVAL = "WAIT_ACCOUNT_APPROVAL";
	private static final String TAG = AsyncGoogleAuth.class.getSimpleName();
	private Context mContext;
	private final String accountName;
	private Callback callback;
	private final String scope;
	private String lastResult = null;

	public AsyncGoogleAuth(Context context, Callback callback, String accountName,
			String scope) {

		this.mContext = context;
		this.accountName = accountName;

		this.setCallback(callback);
		this.scope = scope;

	}

	@SuppressWarnings("deprecation")
	private String getAuthTokenBlocking() {
		String token = null;

		try {
			if (accountName != null) {
				token = GoogleAuthUtil.getToken(mContext, accountName,
						scope, null);

			}
			else
			{
				IWILOG.e(TAG, "accountName is null");
			}
		}

		catch (GooglePlayServicesAvailabilityException playEx) {
			IWILOG.e(TAG, "GooglePlayServicesException: " + playEx);
		}

		catch (UserRecoverableAuthException userAuthEx) {
			try {
				// Start the user recoverable activity to ask for permission
				((Activity) mContext).startActivityForResult(
						userAuthEx.getIntent(), REQUEST_AUTH);
			} catch (Exception e) {
				IWILOG.e(TAG,
						"Exception while starting UserRecoverableAuthException intent: "
								+ e);
				return null;
			}

			token = WAIT_ACCOUNT_APPROVAL;

		} catch (GoogleAuthException fatalException) {
			IWILOG.e(TAG, "GoogleAuthException: " + fatalException);
		} catch(IllegalArgumentException e){
			e.printStackTrace();
			IWILOG.e(TAG, "IllegalArgumentException: " + e);
		}
		catch (IOException e) {

		}

		return token;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		return getAuthTokenBlocking();
	}

	public void execute() {
		execute((Void) null);
	}

	@Override
	protected void onPostExecute(String token) {
		// With no callback attached, the result is stored and setCallback replays it later.
		if (callback == null) {
			// Kept until a callback is set
			lastResult = token;
		} else {
			if (token == null) {
				callback.onGoogleAuthFailure(accountName);
			} else if (!token.equals(WAIT_ACCOUNT_APPROVAL)) {
				// A code; the approval marker waits for the consent activity's REQUEST_AUTH result.
				callback.onGoogleAuthResult(accountName, token);
			}
		}
	}

	public static interface Callback {
		void onGoogleAuthFailure(String account);

		void onGoogleAuthResult(String account, String code);

		Activity getActivity();
	}

	public void setCallback(Callback c) {
		callback = c;

		if (c != null) {

			// A null context is filled from the callback's activity, giving a later getToken call
			// or consent launch a context to use.
			if (mContext == null) {
				mContext = callback.getActivity();
			}
			// Replays a result held from an onPostExecute that had no callback, then clears it so
			// it is delivered once.
			if (lastResult != null) {
				onPostExecute(lastResult);
				lastResult = null;
			}
		}
	}


}
