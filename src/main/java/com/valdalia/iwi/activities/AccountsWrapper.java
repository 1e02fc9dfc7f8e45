/*
 * Screen that hosts an AccountsFragment built from this activity's intent extras.
 */
package com.valdalia.iwi.activities;

import android.support.v4.app.Fragment;

import com.valdalia.iwi.fragments.AccountsFragment;

/**
 * The intent extras are passed to the fragment as they stand.
 */
public class AccountsWrapper extends WrapperActivity {

	@Override
	protected Fragment createFragment() {
		return AccountsFragment.newInstance(getIntent().getExtras());
	}

}
