/*
 * Serves three pages to a pager: an empty page on each side and a chat page in the middle. The
 * middle page is either a list of chats or a single chat popup, chosen once at construction. The
 * middle fragment is also kept in a typed field so callers can reach its chat input, ask which
 * mode is in use and forward UI refreshes.
 */
package com.valdalia.iwi.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.EditText;

import com.valdalia.iwi.fragments.PopupChatsFragment;
import com.valdalia.iwi.fragments.PopupEmptyFragment;
import com.valdalia.iwi.fragments.PopupFragment;

public class PopupSwipeAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;
    private PopupFragment popupFragment;
    private PopupChatsFragment chatsFragment;

    /**
     * isMultiple picks which middle fragment is created, so only one of popupFragment and
     * chatsFragment is ever set.
     */
    public PopupSwipeAdapter(FragmentManager fm, Activity activity, boolean isMultiple) {
        super(fm);
        fragments = new Fragment[] {
                Fragment.instantiate(activity, PopupEmptyFragment.class.getName()),
                null, // this is one of the two other fragment, as specified below
                Fragment.instantiate(activity, PopupEmptyFragment.class.getName()),
        };
        if (isMultiple) {
            chatsFragment = (PopupChatsFragment) Fragment.instantiate(activity, PopupChatsFragment.class.getName());
            fragments[1] = chatsFragment;
        } else {
            popupFragment = (PopupFragment) Fragment.instantiate(activity, PopupFragment.class.getName());
            fragments[1] = popupFragment;
        }
    }

    /**
     * Requires single-chat mode, the only mode in which popupFragment is set.
     */
    public EditText getChatInput() {
        return popupFragment.getChatInput();
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * In single mode, chatsFragment is null while the middle slot holds popupFragment, so the
     * comparison gives false.
     */
    public boolean getMultipleChats () {
        if (fragments[1] == chatsFragment) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards the refresh to whichever middle fragment was created.
     */
    public void updateUI () {
        if (popupFragment != null) {
            popupFragment.updateUI();
        } else {
            chatsFragment.updateUI();
        }
    }
}
