package com.valdalia.iwi.core;

import android.view.View;

/** Small screen helpers for the core job tests. */
final class Ui {

	private Ui() {}

	/** Lays the view out on a phone-sized area, so its rows exist as children. */
	static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
	}
}
