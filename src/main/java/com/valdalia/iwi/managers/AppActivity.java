/*
 * Tracks whether the app is in use and tells the server when that changes. activityPause marks the
 * app inactive, stamps the time and schedules a check alarm if the service is running.
 * activityResume and handleSignedOn set the flags and check at once. checkAppActivity unbinds the
 * service when the app is inactive and every account is offline; otherwise it sends only changes
 * of state.
 */
package com.valdalia.iwi.managers;

import android.app.Activity;
import android.os.SystemClock;

import com.valdalia.iwi.Alarms;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.util.IWILOG;

import java.util.HashMap;
import java.util.Map;

public class AppActivity extends BaseManager {

	private static final String TAG = "AppActivity";

	/**
	 * 60,000 ms after a pause, the app counts as inactive.
	 */
	public static final int INACTIVITY_TIME = 1000*60;

	/**
	 * 65,000 ms: five seconds past the window, so a check run by this alarm finds the app
	 * inactive.
	 */
	private static final long CHECK_APP_ACTIVITY_TIME = INACTIVITY_TIME+1000*5;

	private long lastActivityTime;

	private boolean firstActivityShown = false;
	private boolean isActive = true;
	private boolean lastActivityState = true;

	public AppActivity() {
		super(TAG);
	}

	private boolean isAppActive() {
		long currentTime = SystemClock.elapsedRealtime();
		// Example: paused at t=0. At t=60,000 it is still active (>=); at t=65,000 it is inactive.
		return isActive || (lastActivityTime + INACTIVITY_TIME) >= currentTime;
	}

	public void activityPause(Activity activity) {
		isActive = false;
		lastActivityTime = SystemClock.elapsedRealtime();
		if (IWI.iwiService != null && IWI.iwiService.isStarted()) {
            Alarms.scheduleAlarm(Alarms.CHECK_APP_ACTIVITY, CHECK_APP_ACTIVITY_TIME);
		} else {
			IWILOG.w(TAG, "not scheduling alarm for app activity");
		}
	}

	public void activityResume(Activity activity) {
		isActive = true;
		firstActivityShown = true;
		checkAppActivity();
	}

	public void checkAppActivity() {
		boolean currentState = isAppActive();
		if (!currentState && IWI.accounts.areAllAccountsOffline()) {
		    IWI.getInstance().unbindIwiService();
		}
		// otherwise report a change of activity state to the server
		else if (currentState != lastActivityState){
			Map<String,Object> cmd = new HashMap<String,Object>();
			cmd.put("active", currentState);
			send("session","set_session_activity",cmd);
		}
		// Updated even after an unbind, so each change of state is reported once.
		lastActivityState = currentState;
	}

	public void handleSignedOn(Account account) {
		if (!firstActivityShown) {
			// Signing on before any activity has resumed marks the app inactive. Since
			// lastActivityTime is still 0, it reads as inactive once elapsedRealtime passes 60,000
			// ms.
			isActive = false;
		}
		checkAppActivity();
	}

}
