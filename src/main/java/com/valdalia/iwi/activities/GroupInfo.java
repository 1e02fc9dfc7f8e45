/*
 * Shows a group's profile by hosting a GroupProfileFragment built from the launching intent's
 * extras.
 */
package com.valdalia.iwi.activities;

import com.valdalia.iwi.fragments.GroupProfileFragment;

/**
 * activity which shows group info.
 */
public class GroupInfo extends WrapperActivity {

    @Override
    protected GroupProfileFragment createFragment() {
        return GroupProfileFragment.newInstance(getIntent().getExtras());
    }
}
