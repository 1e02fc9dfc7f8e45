package com.valdalia.iwi.fragments;

import android.widget.AdapterView;

/**
 * A view or fragment that shows a menu popup: it handles the popup's item clicks and can dismiss
 * the popup.
 */
public interface IViewWithPopup extends AdapterView.OnItemClickListener {
	void dismissPopup();
}
