/*
 * Reuses the group-member editor of ManageGroupActivity as a buddy picker whose caption comes from
 * the EXTRA_TITLE intent extra. On save it returns the chosen buddies' keys to the caller as a
 * String array under SELECTED with RESULT_OK.
 */
package com.valdalia.iwi.views;

import android.content.Intent;

import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.ManageGroupActivity;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.util.Util;

public class BuddyPickerView extends ManageGroupActivity
{
    public static final String SELECTED = "SelectedBuddies";

    static public String EXTRA_TITLE = "Title";
    
    @Override
    protected int getSaveButtonText()
    {
        return R.string.tap_to_link;
    }

    @Override
    protected String getCaptionText()
    {
        return (getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    protected void saveButtonClicked()
    {
        Buddy[] buddies = membersAdapter.getItems();

        // An empty selection shakes the input view and keeps the picker open.
        if (buddies.length < 1)
            Util.shakeView(actv, BuddyPickerView.this);
        else
        {
            String[] keys;
            
            keys = new String[buddies.length];
            for (int i = 0; i < buddies.length; i++)
                keys[i] = buddies[i].getKey();
            // The keys keep the adapter's item order.
            setResult(RESULT_OK, new Intent().putExtra(SELECTED, keys));
            finish();
        }
    }
}
