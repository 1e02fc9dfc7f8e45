/*
 * Lets the user set a new alias for one buddy. The buddy is found from the "uid", "proto" and
 * "buid" intent extras; the uid is lower-cased before lookup. The field starts with the current
 * display alias, and Update saves the trimmed text before closing, while Cancel just closes.
 */
package com.valdalia.iwi.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;

public class RenameBuddyView extends Activity {
	private EditText aliasText;
	private Buddy buddy;

	public void onCancelClick(View target) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rename_buddy_view);

		// All three extras are read in onCreate; "uid" must be present because toLowerCase is
		// called on it directly.
		final String uid = getIntent().getStringExtra("uid").toLowerCase();
		final Proto proto = Proto.fromString(getIntent().getStringExtra("proto"));
		final String buid = getIntent().getStringExtra("buid");
		buddy = IWI.buddyList.getBuddy(uid, proto, buid);

		setupView();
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
	
	public void onUpdateClick(View target) {
		// Surrounding whitespace is trimmed, so "  Bob " is saved as "Bob".
		IWI.buddyList.aliasBuddy(buddy, aliasText.getText().toString().trim());
		finish();
	}

	/**
	 * Requires buddy to be set, so it only runs after the lookup in onCreate; the title shows the
	 * old alias.
	 */
	protected void setupView() {
		aliasText = (EditText) findViewById(R.id.friend_info_alias);
		aliasText.setText(buddy.getDisplAlias());
		setTitle(getString(R.string.rename_title) + " " + buddy.getDisplAlias());
		aliasText.invalidate();
	}
}
