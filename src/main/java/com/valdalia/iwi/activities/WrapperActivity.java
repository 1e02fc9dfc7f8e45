/*
 * Base activity that hosts the single fragment from createFragment inside the wrapper container,
 * with no title bar and a back-style action bar. On first creation it adds a new fragment; after
 * recreation it reuses the one the FragmentManager restored, so fragment always refers to the
 * shown instance.
 */
package com.valdalia.iwi.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.valdalia.iwi.R;

public abstract class WrapperActivity extends IWIActivity {
	protected Fragment fragment;
	protected abstract Fragment createFragment();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_wrapper);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			fragment = createFragment();
			ft.add(R.id.wrapper, fragment).commit();
		} else {
			fragment = getSupportFragmentManager().findFragmentById(R.id.wrapper);
		}
		super.setActionBarAsBack();
	}
}
