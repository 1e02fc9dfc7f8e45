/*
 * Stores a nightly quiet window, measured in minutes past midnight, in the preferences and passes
 * it, or its removal, to send for each account that is online at call time. The setters write or
 * clear the prefs first and then loop over the online accounts. Setting also sends the device's
 * current UTC offset before the per-account windows. Accounts that come online later are not
 * reached by these loops.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;

import java.util.Calendar;
import java.util.HashMap;

public class SleepMode extends BaseManager {

	public static final String START_TIME_KEY = "sleepModeStartTime";
	public static final String END_TIME_KEY = "sleepModeEndTime";

	private final static String TAG = SleepMode.class.getSimpleName();

	public SleepMode() {
		super(TAG);
	}

	public void removeSleepMode() {
		IWI.iwiPreferences.removePref(START_TIME_KEY);
		IWI.iwiPreferences.removePref(END_TIME_KEY);

		for (Account a : IWI.accounts.getAccounts(Account.State.ONLINE)) {
			sendRemoveSleepMode(a.uid, a.proto);
		}
	}

	/**
	 * One message per account; proto goes in as the Proto object itself, not a string.
	 */
	public void sendRemoveSleepMode(String uid, Proto proto) {
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("uid", uid);
		params.put("proto", proto);

		send("preference", "remove_sleep_mode", params);
	}

	public void sendSetSleepMode(String uid, Proto proto, int startTime,
	    int endTime) {
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("uid", uid);
		params.put("proto", proto);
		params.put("start_time", startTime);
		params.put("end_time", endTime);

		send("preference", "set_sleep_mode", params);
	}

	public void sendSetTimeZone() {
		// getOffset is taken at the current instant, so daylight saving in force now is included;
		// for example UTC+05:30 gives 19800000 ms / 60000 = 330 minutes, truncated by integer
		// division.
		HashMap<String, Object> data = new HashMap<String, Object>();
		// offset from UTC in minutes
		data.put("time_zone", (long) (Calendar.getInstance().getTimeZone()
		    .getOffset(System.currentTimeMillis()) / 60000));
		send("session", "set_time_zone", data);
	}

	/**
	 * Stores the window, then sends the time zone and, like removeSleepMode, the window for each
	 * account that is online right now.
	 */
	public void setSleepMode(int startTime, int endTime) {
		IWI.iwiPreferences.setPref(START_TIME_KEY, startTime);
		IWI.iwiPreferences.setPref(END_TIME_KEY, endTime);

		sendSetTimeZone();
		for (Account a : IWI.accounts.getAccounts(Account.State.ONLINE)) {
			sendSetSleepMode(a.uid, a.proto, startTime, endTime);
		}
	}

	public void setSleepMode(int startHour, int startMin, int endHour, int endMin) {
		// Converts clock times to minutes past midnight: 23:30 to 07:15 becomes 1410 and 435.
		// There is no range check, and an end below the start is passed on unchanged.
		setSleepMode(startHour * 60 + startMin, endHour * 60 + endMin);
	}

}
