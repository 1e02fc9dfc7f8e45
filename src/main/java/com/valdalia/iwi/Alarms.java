/*
 * Schedules, cancels and handles wake-up broadcasts for a fixed set of action strings, each aimed
 * back at this receiver. The static helpers build a PendingIntent keyed only by the action and
 * request code -1, so scheduling an action again replaces its pending alarm and cancelling finds
 * it. When an alarm fires, onReceive routes retransmit, sign-off and activity-check actions to
 * shared IWI objects, and forwards keepalive and reconnect to IwiService. The static context and
 * AlarmManager are read once, at class load, from IWI.getInstance(), so that instance must exist
 * before this class is first used.
 */
package com.valdalia.iwi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.valdalia.iwi.util.IWILOG;

public class Alarms extends BroadcastReceiver {

	public static final String CHECK_APP_ACTIVITY = "com.valdalia.iwi.CHECK_APP_ACTIVITY";
	public static final String RETRANSMIT_ACTION = "com.valdalia.iwi.RETRANSMIT";
	public static final String SIGNOFF_ALL_ACTION = "com.valdalia.iwi.SIGNOFF_ALL";
	public static final String ACTION_RECONNECT = "com.valdalia.iwi.RECONNECT";
	public static final String ACTION_KEEPALIVE = "com.valdalia.iwi.KEEPALIVE";

	private static final String TAG = "Alarms";

	/**
	 * cancelAll walks only this array, so any new action must also be listed here to be cancelled.
	 */
	public static final String[] ALL_ALARMS = new String[] {
 			RETRANSMIT_ACTION,
			SIGNOFF_ALL_ACTION,
			CHECK_APP_ACTIVITY,
			ACTION_RECONNECT,
			ACTION_KEEPALIVE
	};

	private static Context context = IWI.getInstance();
	private static AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	public static void cancelAlarm(String action) {
		Intent intent = new Intent(context, Alarms.class);
		intent.setAction(action);
		// The intent matches the one scheduleAlarm builds, with the same action, component and
		// request code, so am.cancel removes that action's alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pi);
	}

	public static void cancelAll() {
		for (int i = 0; i < ALL_ALARMS.length; i++) {
			cancelAlarm(ALL_ALARMS[i]);
		}
	}

	public static void scheduleAlarm(String action, long delay) {
		scheduleAlarm(action, delay, false);
	}

	public static void scheduleAlarm(String action, long delay, boolean isRepeating) {
		// Elapsed-realtime time with the WAKEUP type counts through sleep and wakes the device; a
		// delay of 10400 fires about 10.4 s from now, and for repeating alarms the delay is also
		// the interval.
		long startTime = SystemClock.elapsedRealtime() + delay;
		Intent intent = new Intent(context, Alarms.class).setAction(action);
		PendingIntent pi = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (isRepeating) {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, delay, pi);
		}
		else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, pi);
		}

	}
	
	public static void scheduleRepeatingAlarm(String action, long delay) {
		scheduleAlarm(action, delay, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(RETRANSMIT_ACTION)) {
			IWI.dispatcher.retransmit();
		}
		else if (intent.getAction().equals(SIGNOFF_ALL_ACTION)) {
			IWI.accounts.handleSignOffAll(null);
		}
		else if (intent.getAction().equals(CHECK_APP_ACTIVITY)) {
			IWI.appActivity.checkAppActivity();
		}
		else if (intent.getAction().equals(ACTION_KEEPALIVE)) {
			sendToService(ACTION_KEEPALIVE);
		}
		else if (intent.getAction().equals(ACTION_RECONNECT)) {
			sendToService(ACTION_RECONNECT);
		}
		else {
			IWILOG.e(TAG, "unhandled action: " + intent.getAction());
		}

	}
	
	private void sendToService(String action) {
		// Takes a wake lock, tagged with the action, before starting the service so the device is
		// held awake across the hand-off.
		IWI.getInstance().acquireWakeLock("Alarms-" + action);
		final Intent intent = new Intent(action).setClass(context, IwiService.class);
		context.startService(intent);
	}

}
