/*
 * Keeps each pager page's fragment in the FragmentManager under a tag from makeFragmentName, so a
 * page that comes back reuses its fragment instead of asking getItem again. Between the pager's
 * startUpdate and finishUpdate, instantiateItem and destroyItem add, attach or detach fragments in
 * one shared transaction, which finishUpdate commits and runs at once. setPrimaryItem gives the
 * menu and the user-visible hint to the current page only.
 */
package com.valdalia.iwi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that keeps each page's fragment in the FragmentManager, tagged with
 * makeFragmentName(pager id, position). Subclasses may override makeFragmentName to choose the
 * tags; a page leaving the pager is detached and reattached when it comes back.
 */
public abstract class ImprovedFragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	/**
	 * Opened lazily by instantiateItem or destroyItem, shared by all changes of one pager update,
	 * and cleared by finishUpdate.
	 */
	private FragmentTransaction mCurTransaction = null;
	private Fragment mCurrentPrimaryItem = null;

	public ImprovedFragmentPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * The fragment shown at position, when no fragment is tagged for it yet.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * With viewId 7 and index 1 the tag is "android:switcher:7:1"; each position needs its own
	 * tag, or two pages would share one fragment.
	 */
	public String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		String name = makeFragmentName(container.getId(), position);
		Fragment fragment = mFragmentManager.findFragmentByTag(name);
		if (fragment != null) {
			// destroyItem only detaches, so the fragment keeps its state and is attached again
			// here.
			mCurTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			mCurTransaction.add(container.getId(), fragment, name);
		}
		// A new page that isn't current starts hidden until setPrimaryItem picks it.
		if (fragment != mCurrentPrimaryItem) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// Commits even after the activity saved its state, at the cost of this change missing
			// from that saved state.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
