/*
 * Lets the user choose a nightly sleep window with two time pickers and an enable checkbox. Start
 * and end are kept as hour and minute fields, defaulting to 23:00 and 07:00 and loaded from
 * preferences stored as minutes since midnight. Picking either time ticks the checkbox and
 * refreshes both button labels. The window is applied only in onPause: setSleepMode with the four
 * values when checked, otherwise removeSleepMode.
 */
package com.valdalia.iwi.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SleepModeActivity extends IWIActivity {

	private static final String TAG = SleepModeActivity.class.getSimpleName();
	private CheckBox enable_sleep_cb;
	private int sleep_end_hour;
	private int sleep_end_minute;
	private Button sleep_end_btn;
	private int sleep_start_hour;
	private int sleep_start_minute;
	private Button sleep_start_btn;

	/**
	 * Defaults apply when no stored start time exists; onCreate overwrites them otherwise.
	 */
	public SleepModeActivity() {
		sleep_end_hour = 7;
		sleep_end_minute = 0;
		sleep_start_hour = 23;
		sleep_start_minute = 0;
	}

	/**
	 * Only the hour and minute of today's date are replaced, then the device's time format is
	 * applied, so (23, 0) shows as "23:00" or "11:00 PM".
	 */
	private String formatTime(int hour, int min) {
		Calendar date = GregorianCalendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY, hour);
		date.set(Calendar.MINUTE, min);
		Date d = date.getTime();
		return DateFormat.getTimeFormat(this).format(d);
	}

	private void onSleepEndBtnClick() {
		IWILOG.i(TAG, "sleep_start click");
		// The picker opens at the current end time and follows the device's 24-hour setting.
		TimePickerDialog timePicker = new TimePickerDialog(this,
				new android.app.TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						IWILOG.i(TAG,
								(new StringBuilder()).append("end onTimeSet hour: ")
										.append(hour).append(" minute: ")
										.append(minute).toString());
						sleep_end_hour = hour;
						sleep_end_minute = minute;
						// Choosing either time turns sleep mode on, so it is applied at the next
						// onPause.
						enable_sleep_cb.setChecked(true);
						updateViews();
					}
				}, sleep_end_hour, sleep_end_minute,
				DateFormat.is24HourFormat(this));
		timePicker.show();
	}

	private void onSleepStartBtnClick() {
		IWILOG.i(TAG, "sleep_start click");
		TimePickerDialog timePicker = new TimePickerDialog(this,
				new android.app.TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						IWILOG.i(TAG,
								(new StringBuilder()).append("start onTimeSet hour: ")
										.append(hour).append(" minute: ")
										.append(minute).toString());
						sleep_start_hour = hour;
						sleep_start_minute = minute;
						enable_sleep_cb.setChecked(true);
						updateViews();
					}
				}, sleep_start_hour, sleep_start_minute,
				DateFormat.is24HourFormat(this));
		timePicker.show();
	}

	private void setupButtons() {
		enable_sleep_cb = (CheckBox) findViewById(R.id.enable_sleep);
		// The checkbox is ticked only if a start time is stored; the end time is read alongside it
		// in onCreate.
		enable_sleep_cb.setChecked(IWI.iwiPreferences
				.hasPref("sleepModeStartTime"));
		sleep_start_btn = (Button) findViewById(R.id.sleep_start);
		sleep_end_btn = (Button) findViewById(R.id.sleep_end);
		sleep_start_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSleepStartBtnClick();
			}
		});
		sleep_end_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSleepEndBtnClick();
			}
		});
	}

	private void updateViews() {
		IWILOG.i(TAG, "updateViews");
		// Each label's string resource holds a "[TIME]" placeholder, replaced by the formatted
		// time.
		String startTags[] = { "[TIME]" };
		String startValues[] = { formatTime(sleep_start_hour, sleep_start_minute) };
		sleep_start_btn.setText(StringUtils.getString(R.string.sleep_starts, startTags,
				startValues, this));
		String endTags[] = { "[TIME]" };
		String endValues[] = { formatTime(sleep_end_hour, sleep_end_minute) };
		sleep_end_btn.setText(StringUtils.getString(R.string.sleep_ends, endTags,
				endValues, this));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sleep_mode);
		super.setActionBarAsBack();
		if (IWI.iwiPreferences.hasPref("sleepModeStartTime")) {
			// Stored values are minutes since midnight: 1380 gives 23 h 0 min, and 450 gives 7 h
			// 30 min.
			sleep_start_hour = IWI.iwiPreferences.getInt("sleepModeStartTime") / 60;
			sleep_start_minute = IWI.iwiPreferences.getInt("sleepModeStartTime") % 60;
			sleep_end_hour = IWI.iwiPreferences.getInt("sleepModeEndTime") / 60;
			sleep_end_minute = IWI.iwiPreferences.getInt("sleepModeEndTime") % 60;
		}
		setupButtons();
		updateViews();
	}

	public void onPause() {
		super.onPause();
		// Every pause saves or removes the window, so closing the screen is how changes take
		// effect.
		if (enable_sleep_cb.isChecked()) {
			IWI.sleepMode.setSleepMode(sleep_start_hour, sleep_start_minute,
					sleep_end_hour, sleep_end_minute);
		} else {
			IWI.sleepMode.removeSleepMode();
		}
	}
}
