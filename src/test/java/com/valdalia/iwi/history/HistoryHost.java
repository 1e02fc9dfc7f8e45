package com.valdalia.iwi.history;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

/**
 * The history tests' own steps, beside the chat tests' (ChatHost): alice's buddy says things at
 * set times, and a list is pulled down with the finger.
 */
final class HistoryHost {

	private HistoryHost() {}

	/** The buddy says each text, the stand-in stamping them a minute apart, the last one now. */
	static void says(Gateway gateway, Session buddy, String... texts) throws Exception {
		for (int i = 0; i < texts.length; i++) {
			gateway.setClockShift(-60L * (texts.length - 1 - i));
			buddy.say("alice", texts[i]);
		}
		gateway.setClockShift(0);
	}

	/** Lays the view out on a phone-sized screen. */
	static void layout(View list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** Pulls the list down from its top with the finger and lets go. */
	static void pull(ListView list) {
		layout(list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 610; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}
}
