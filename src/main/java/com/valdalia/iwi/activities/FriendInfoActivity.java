/*
 * Screen that hosts a FriendProfileFragment built from the intent extras, including the friend
 * key.
 */
package com.valdalia.iwi.activities;

import com.valdalia.iwi.fragments.FriendProfileFragment;

public class FriendInfoActivity extends WrapperActivity {
    /**
     * Callers put the friend's uid under this key, and the whole extras bundle goes to the
     * fragment.
     */
    public final static String BUDDY_UID_EXTRA = "key";

    @Override
    protected FriendProfileFragment createFragment() {
        return FriendProfileFragment.newInstance(getIntent().getExtras());
    }
}
