package com.valdalia.iwi.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A support Fragment holding an ExpandableListView, as ListFragment does for a ListView. The
 * subclass supplies its own layout from onCreateView, which must contain an ExpandableListView
 * with the id android.R.id.list; a view with the id android.R.id.empty, if present, is shown while
 * the list is empty. Child clicks and group expands and collapses come to the overridable
 * callbacks below.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

	private final Handler handler = new Handler();

	private final Runnable requestFocus = new Runnable() {
		public void run() {
			list.focusableViewAvailable(list);
		}
	};

	private ExpandableListAdapter adapter;
	private ExpandableListView list;
	private boolean listShown;

	/**
	 * Finds the list in the content view and hooks up the empty view, the click and expand
	 * callbacks and the adapter. Runs once the view exists; later calls do nothing.
	 */
	private void ensureList() {
		if (list != null) {
			return;
		}
		View root = getView();
		View rawList = root.findViewById(android.R.id.list);
		if (!(rawList instanceof ExpandableListView)) {
			throw new RuntimeException("Your content must have an ExpandableListView whose id attribute is 'android.R.id.list'");
		}
		list = (ExpandableListView) rawList;
		View emptyView = root.findViewById(android.R.id.empty);
		if (emptyView != null) {
			list.setEmptyView(emptyView);
		}
		list.setOnChildClickListener(this);
		list.setOnGroupExpandListener(this);
		list.setOnGroupCollapseListener(this);
		// A custom layout has no progress indicator, so the list counts as shown from the start.
		listShown = list.getVisibility() == View.VISIBLE;
		if (adapter != null) {
			list.setAdapter(adapter);
		}
		handler.post(requestFocus);
	}

	/**
	 * Shows or hides the list, fading it when animate is true.
	 */
	private void setListShown(boolean shown, boolean animate) {
		ensureList();
		if (listShown == shown) {
			return;
		}
		listShown = shown;
		if (shown) {
			if (animate) {
				list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			} else {
				list.clearAnimation();
			}
			list.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			} else {
				list.clearAnimation();
			}
			list.setVisibility(View.GONE);
		}
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		return adapter;
	}

	public ExpandableListView getExpandableListView() {
		ensureList();
		return list;
	}

	/**
	 * Called by default for a child click; returns true when the click was handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	/**
	 * Binds the list of the content view again: empty view, callbacks and the current adapter.
	 */
	public void onContentChanged() {
		list = null;
		ensureList();
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(requestFocus);
		list = null;
		listShown = false;
		super.onDestroyView();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
	}

	/**
	 * Sets the adapter of the list. The list is shown once it gets its first adapter.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		boolean hadAdapter = this.adapter != null;
		this.adapter = adapter;
		if (list != null) {
			list.setAdapter(adapter);
			if (!listShown && !hadAdapter) {
				setListShown(true, getView().getWindowToken() != null);
			}
		}
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Selects the given flat list position and scrolls to it.
	 */
	public void setSelection(int position) {
		ensureList();
		list.setSelection(position);
	}
}
