/*
 * Screen that shows an update message taken from the "message" extra as a string resource id, with
 * an optional Not now button controlled by "allowNotNow". Without a message id it finishes at
 * once. Both buttons turn off the update dialog preference before closing; Update also opens the
 * market page first.
 */
package com.valdalia.iwi.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

public class UpdateActivity extends Activity {

	private static final String TAG = "UpdateActivity";

	/**
	 * False unless the intent sets it, so by default the user cannot skip the update.
	 */
	private boolean allowNotNow;

	private int message_id;

	private Button notNowButton;

	private TextView updateMessageView;

	private void prepareViews() {

		updateMessageView = (TextView) findViewById(R.id.update_message);
		notNowButton = (Button) findViewById(R.id.update_not_now_button);

		// message_id is a string resource id and must be valid here; -1 is already filtered out in
		// onCreate.
		updateMessageView.setText(message_id);

		if (allowNotNow) {
			notNowButton.setVisibility(View.VISIBLE);
		} else {
			notNowButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_view);

		// -1 is the sentinel for a missing extra; such an intent closes the screen before any view
		// setup.
		message_id = getIntent().getIntExtra("message", -1);
		allowNotNow = getIntent().getBooleanExtra("allowNotNow", false);

		if ((message_id == -1)) {
			IWILOG.e(TAG, "NO!!!");
			finish();
		} else {
			prepareViews();
		}
	}

	public void onNotNowClick(View target) {
		// Skipping also records that the dialog should not be shown again.
		IWI.versionCheck.updateShowDialogPref(false);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		IWI.appActivity.activityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IWI.appActivity.activityResume(this);
	}

	/**
	 * The preference is updated after the market is opened, and before the screen closes.
	 */
	public void onUpdateClick(View target) {
		Util.goToMarket(UpdateActivity.this);

		IWI.versionCheck.updateShowDialogPref(false);
		finish();
	}
}
