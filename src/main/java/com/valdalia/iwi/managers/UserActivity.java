/*
 * Records user activity and notifies UserActivityListener listeners at once, but reports it
 * through send at most once per REPORT_INTERVAL of 60 s, and only while an account is online.
 * Times come from elapsedRealtime, which ignores wall-clock changes.
 */
package com.valdalia.iwi.managers;

import android.os.SystemClock;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;

import java.util.HashMap;

public class UserActivity extends BaseManager {

	private static final int REPORT_INTERVAL = 60000;
	private final static String TAG = UserActivity.class.getSimpleName();

	private long lastActivityTime;
	private long lastSent;
	private boolean observedActivity;

	public UserActivity() {
		super(TAG);
	}

	private void fireActivity() {
		for (Listener item : listeners) {
			((UserActivityListener) item).onActivity();
		}
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public void recordActivity() {
		observedActivity = true;
		lastActivityTime = SystemClock.elapsedRealtime();
		fireActivity();
		reportActivity();
	}

	public void reportActivity() {
		long now = SystemClock.elapsedRealtime();
		// A skipped report leaves observedActivity true, so the first call after the interval
		// still sends it.
		if (observedActivity && (now - lastSent >= REPORT_INTERVAL)
		    && (IWI.accounts.getNumAccounts(Account.State.ONLINE) > 0)) {
			HashMap<String, Object> data = new HashMap<String, Object>();

			data.put("ssid", IWI.dispatcher.getSSID());

			send("session", "observed_user_activity", data);

			lastSent = now;
			observedActivity = false;
		}
	}
}
