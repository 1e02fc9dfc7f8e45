/*
 * Has no visible content of its own: on creation it launches the system notification-tone picker
 * with the stored tone preselected and the app tone as default, and the silent option hidden. When
 * the picker returns, an OK result with a picked URI is saved to the "ringtone" preference, and
 * the activity finishes whatever the result was.
 */
package com.valdalia.iwi.views;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.IWILOG;

public class SelectRingtoneView extends Activity {
	private static final String TAG = SelectRingtoneView.class.getSimpleName();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// PICK_RINGTONE_REQUEST is the request code used in onCreate.
		if (requestCode == Constants.PICK_RINGTONE_REQUEST) {
			switch (resultCode) {
				// Only an OK result with a non-null picked URI changes the stored preference;
				// cancelling keeps the previous tone.
				case Activity.RESULT_OK: {
					final Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (pickedUri == null) {
						IWILOG.w(TAG, "Result code was OK, but no extra? WTF?");
					} else {
						IWI.iwiPreferences.setPref("ringtone", pickedUri.toString());
					}
				}
				default:
					break;
			}
			// Finishing here ends this activity after any result for this request code.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stored tone is passed as the existing URI so the picker opens with it selected.
		final Uri currentKnownUri = IWI.iwiPreferences.getRingtone();

		final Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentKnownUri);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Constants.IWI_RINGTONE);

		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

		startActivityForResult(i, Constants.PICK_RINGTONE_REQUEST);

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
}
