/*
 * Check box preference whose framework-built row view goes through
 * StyledPreference.applyCustomStyles, which sets its background, indent, title and summary styles
 * and check box drawables before the row is shown.
 */
package com.valdalia.iwi.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class StyledCheckBoxPreference extends CheckBoxPreference {

	public StyledCheckBoxPreference(Context context) {
		super(context);
	}

	public StyledCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyledCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return StyledPreference.applyCustomStyles(super.onCreateView(parent),
				this);
	}

}
