/*
 * Counts launches and the time since first launch in the "apprater" preferences, and once both
 * thresholds are met, shows a dialog asking the user to rate the app. appLaunched is meant to run
 * on each start. The dialog's buttons write back to the same preferences: rate or don't-show set
 * the flag that stops all later counting, while not-now zeroes the launch count, so three more
 * launches are needed.
 */
package com.valdalia.iwi.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.valdalia.iwi.R;

public class AppRater {
	private static final String DONT_SHOW_AGAIN_KEY = "dontshowagain";
	// Minimum number of app launches needed to show the rater.
	private final static int LAUNCHES_UNTIL_PROMPT = 3;
	// Minimum number of days before showing rater.
	private static final long DAYS_UNTIL_PROMPT = 7;

	public static void appLaunched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Once the user has opted out, this returns before counting, so the stored count stays
		// frozen.
		if (prefs.getBoolean(DONT_SHOW_AGAIN_KEY, false)) {
			return;
		}

		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch has been recorded yet, so the current time starts the
		// waiting period.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if(launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Seven days is 604,800,000 ms; with a first launch at time T, the third or later
			// launch prompts only at or after T plus that.
			if(System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(context, prefs);
			}
		}
		// The dialog's buttons write through their own editor when clicked, after this commit has
		// already stored the count and date.
		editor.commit();
	}
	
	public static void showRateDialog(final Context context, final SharedPreferences prefs) {
		final SharedPreferences.Editor editor = prefs.edit();
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("iwi");
		dialog.setContentView(R.layout.app_rater);
		dialog.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.goToMarket(context);
				editor.putBoolean(DONT_SHOW_AGAIN_KEY, true).commit();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.not_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.putLong("launch_count", 0).commit();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dont_show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean(DONT_SHOW_AGAIN_KEY, true).commit();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
