/*
 * Plain preference that, like the check box and list variants, restyles its inflated row through
 * the shared static applyCustomStyles. That method sets the background, indents rows that depend
 * on another preference, picks the title style by enabled state, styles the summary and, when the
 * row has a check box, swaps its drawables.
 */
package com.valdalia.iwi.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdalia.iwi.R;

public class StyledPreference extends Preference {

	public StyledPreference(Context context) {
		super(context);
	}

	public StyledPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyledPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Changes and returns the same view it is given; the title and summary casts expect the row
	 * layout to hold android.R.id.title and android.R.id.summary.
	 */
	public static View applyCustomStyles(View view, Preference pref) {
		
		// using custom background
		view.setBackgroundResource(R.drawable.drawer_button_background);

		// indenting the entry and keeping it separate from the category.
		if (pref.getDependency() != null) {
			final float scale = pref.getContext().getResources()
					.getDisplayMetrics().density;
			// Converts 30 dp to pixels with rounding: at density 1.5 this is (int) 45.5 = 45 px,
			// and at density 2.0 it is 60 px.
			int leftPadding = (int) (30 * scale + 0.5f);
			view.setPadding(leftPadding, view.getPaddingTop(),
					view.getPaddingRight(), view.getPaddingBottom());
		}

		// adjusting the color
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (pref.isEnabled())
			title.setTextAppearance(pref.getContext(),
					R.style.PreferenceTitle);
		else
			title.setTextAppearance(pref.getContext(),
					R.style.PreferenceTitleDisabled);

		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		summary.setTextAppearance(pref.getContext(), R.style.PreferenceSummary);

		CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		// Only check box rows carry android.R.id.checkbox; for other rows the lookup gives null
		// and this step is skipped.
		if (checkBox != null) {
			checkBox.setButtonDrawable(R.drawable.btn_check_holo_dark);
			checkBox.setBackgroundResource(R.drawable.btn_check_label_background);
		}

		return view;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return applyCustomStyles(super.onCreateView(parent), this);
	}

}
