/*
 * Menu popup for a stranger's profile whose rows come from StrangerPopupAdapter and whose item
 * clicks go straight to the container. The container interface exposes the group, contacts, muted
 * and starred flags that the adapter is given. show() sets up the window to match the anchor's
 * width and places it at the bottom centre of the anchor's window.
 */
package com.valdalia.iwi.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.StrangerPopupAdapter;
import com.valdalia.iwi.fragments.IViewWithPopup;

public class StrangerProfilePopup extends MenuPopup {
	/**
	 * The container supplies the state flags and also receives item clicks, since IViewWithPopup
	 * is used here as an OnItemClickListener.
	 */
	public interface IStrangerProfilePopupContainer extends IViewWithPopup {
		boolean isGroup();

		boolean isInContacts();

		boolean isMuted();

		boolean isStarred();
	}
	private AdapterView.OnItemClickListener itemClickListener;
	private ListAdapter adapter;

	public StrangerProfilePopup(Context context, IStrangerProfilePopupContainer container, View anchor) {
		super(context, anchor);

		itemClickListener = container;
		adapter = new StrangerPopupAdapter(context, container);
	}

	@Override
	protected ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected AdapterView.OnItemClickListener getOnClickListener() {
		return itemClickListener;
	}

	@Override
	public void show() {

		// Builds the root view through the superclass; it must exist before it is set as the
		// window content.
		generateRootView();

		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// An empty background drawable is set because on older platform versions a PopupWindow
		// needs a background for outside touches to dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setContentView(root);
		// Width is read from the anchor when the popup is shown, so the anchor must already be
		// laid out or the width is zero.
		window.setWidth(anchor.getWidth());
		
		// The popup is shown over the anchor's window.
		window.showAtLocation(anchor,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

}
