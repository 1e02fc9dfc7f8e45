/*
 * Limits version checks to one per ASK_DELAY of three days: when the last check is older it asks
 * the backend, otherwise it acts on the answer cached in a private SharedPreferences file. The
 * reply comes in through handleMessage, which stores result, current version and timestamp and
 * turns the update prompt back on. A cached "update" opens UpdateActivity with a not-now option
 * and only while PREF_SHOW_DIALOG is true; "kill" always opens it without that option.
 */
package com.valdalia.iwi.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.UpdateActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class VersionCheck extends BaseManager {

	/**
	 * The tag we use in the logs
	 */
	private static final String TAG = "VersionCheck";

	/**
	 * days to check again if a new version is out
	 */
	private static final long ASK_DELAY = 3 * 24 * 60 * 60 * 1000;

	/**
	 * prefs for checking the version
	 */
	private static final String PREF_LAST_CHECKED_TIME = "lastCheckedTime";
	private static final String PREF_RESULT = "result";
	private static final String PREF_CURRENT_VERSION = "currentVersion";
	private static final String PREF_SHOW_DIALOG = "showDialog";

	/**
	 * dialog types
	 */
	public static final int DIALOG_UPDATE = 1;

	/**
	 * these are the intent extras
	 */
	public static final String EXTRA_MESSAGE_ID = "message";
	public static final String EXTRA_ALLOW_NOT_NOW = "allowNotNow";

	/**
	 * the shared prefs to save the version information
	 */
	private final SharedPreferences prefs;

	public VersionCheck() {
		super(TAG);
		// The file is named after TAG and readable only by this app.
		prefs = IWI.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * saves the result of the version check from the backend
	 */
	private void handleGetVersion(JSONObject data) {
		data = JSONUtil.getJSONObject("edata", data);
		String result = JSONUtil.getString("result", data);
		String current = JSONUtil.getString("current", data);

		SharedPreferences.Editor e = prefs.edit();
		e.putLong(PREF_LAST_CHECKED_TIME, System.currentTimeMillis());
		e.putString(PREF_RESULT, result);
		e.putString(PREF_CURRENT_VERSION, current);
		// Each new answer re-enables the optional prompt even if the user turned it off for the
		// previous one.
		e.putBoolean(PREF_SHOW_DIALOG, true);
		e.commit();
	}

	private void promptForUpdate(Context context, int message_id,
	    boolean allowNotNow) {
		Intent in = new Intent(context, UpdateActivity.class);

		in.putExtra(EXTRA_MESSAGE_ID, message_id);
		in.putExtra(EXTRA_ALLOW_NOT_NOW, allowNotNow);
		context.startActivity(in);
	}

	public void checkVersion(Context context) {
		long lastCheck = prefs.getLong(PREF_LAST_CHECKED_TIME, 0);
		// On first run lastCheck is 0, so the gap exceeds ASK_DELAY and a check is sent. The
		// timestamp is written only when the reply is handled, so every call before then sends
		// again.
		if (System.currentTimeMillis() - lastCheck >= ASK_DELAY) {
			// go call the backend to check the version now
			HashMap<String, Object> data = new HashMap<String, Object>();

			data.put("ssid", IWI.dispatcher.getSSID());
			data.put("app_name", "iwiAndroid");
			data.put("client_version", Util.getAppVersion());

			send("android", "check_version", data);
		} else {
			String result = prefs.getString(PREF_RESULT, null);
			String currentVersion = prefs.getString(PREF_CURRENT_VERSION, null);
			// handleGetVersion writes both together, so a missing one means no reply has been
			// stored yet.
			if (result == null || currentVersion == null) {
				IWILOG.e(TAG, "wtf! this should not happen!!");
				// we should never come here
				return;
			}
			if (result.equals("current")) {
				IWILOG.i(TAG, "we are running the latest version yay! " + currentVersion);
			} else if (result.equals("update")) {
				// Defaults to true when the pref was never written.
				if (prefs.getBoolean(PREF_SHOW_DIALOG, true)) {
					promptForUpdate(context, R.string.update_message, true);
				}
			} else if (result.equals("kill")) {
				IWILOG.i(TAG, "version too old can't use it anymore :(");
				// false hides the not-now choice, so this prompt cannot be put off.
				promptForUpdate(context, R.string.update_now_message, false);
			} else {
				IWILOG.e(TAG, "unmatched case for result: " + result);
			}
		}
	}

	public void handleMessage(JSONObject data) {
		IWILOG.i(TAG, "handleMessage data: " + data);

		String name = JSONUtil.getString("name", data);

		if (name.equals("check_version")) {
			handleGetVersion(data);
		} else {
			IWILOG.e(TAG, "unhandled androidservices message name: " + name);
		}
	}

	public void updateShowDialogPref(boolean show) {
		// false suppresses the optional update prompt until the next backend answer sets it back
		// to true.
		prefs.edit().putBoolean(PREF_SHOW_DIALOG, show).commit();
	}
}
