/*
 * List preference that hands its framework-built row view to StyledPreference.applyCustomStyles,
 * so it gets the same background, indent and text styles as the other styled preferences.
 */
package com.valdalia.iwi.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class StyledListPreference extends ListPreference {

	public StyledListPreference(Context context) {
		super(context);
	}

	public StyledListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return StyledPreference.applyCustomStyles(super.onCreateView(parent),
				this);
	}
}
