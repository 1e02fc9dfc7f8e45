/*
 * Shared base for screens that build a group of buddies: a caption, a save button, a search box
 * with autocomplete and a list of chosen members. onCreate sets the layout and texts from abstract
 * hooks, then wires search, the members list, the buttons and an Enter-key handler. Picking an
 * autocomplete result converts the cursor row to a Buddy and appends it to the members adapter.
 * Subclasses supply the caption, the save label and what saving does, and can read the members
 * through MembersAdapter.getItems.
 */
package com.valdalia.iwi.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.AddGroupMembersAdapter;
import com.valdalia.iwi.adapters.MyExpandableListAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.util.Util;

public abstract class ManageGroupActivity extends IWIActivity {

    protected EditText groupName;
    protected Spinner accountSpinner;

    /** For search auto complete */
    protected AutoCompleteTextView actv;
    private AddGroupMembersAdapter autocompleteAdapter;

    private View footerView;

    protected MembersAdapter membersAdapter;

    /**
     * Holds the chosen Buddy objects and draws each with the buddy_row layout.
     */
    protected static class MembersAdapter extends ArrayAdapter {

        final LayoutInflater inflater;
        final Context context;
        final int layoutId;

        public MembersAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.layoutId = layoutId;
        }

        /**
         * Copies the current members in list order; an empty adapter gives an empty array.
         */
        public Buddy[] getItems() {

            final int size = getCount();
            Buddy[] buddies = new Buddy[size];
            for (int i=0; i<size; i++) {
                buddies[i] = (Buddy) getItem(i);
            }
            return buddies;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View ret = null;
            MyExpandableListAdapter.BuddyRowHolder child = null;
            // Only a recycled row tagged with a BuddyRowHolder is reused; anything else is
            // inflated fresh and tagged.
            if (convertView != null && convertView.getTag() instanceof MyExpandableListAdapter.BuddyRowHolder) {
                ret = convertView;
                child = (MyExpandableListAdapter.BuddyRowHolder) convertView.getTag();
            } else {
                ret = inflater.inflate(layoutId, parent, false);
                child = MyExpandableListAdapter.BuddyRowHolder.makeHolder(ret);
                ret.setTag(child);
            }

            Buddy buddy = (Buddy) getItem(position);
            child.buddyName.setText(buddy.getDisplAlias());
            // Member rows show no status, only name and icon.
            child.buddyStatus.setVisibility(View.GONE);
            child.prim.setImageDrawable( Util.getPrimDrawable(buddy.getPrim(), buddy.proto) );

            return ret;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_group_view);
        ((TextView) findViewById(R.id.header_name)).setText(getCaptionText());
        ((TextView) findViewById(R.id.save_button_text)).setText(getSaveButtonText());
        // Runs before setupEnterListener, which needs actv to be assigned.
        setupSearch();
        setupMembersList();
        setupButtonListeners();
        setupEnterListener();
    }

    protected abstract String getCaptionText();

    protected abstract int getSaveButtonText();

    protected abstract void saveButtonClicked();

    /**
     * Friends are found by typing; a picked one joins the chosen buddies once and the box clears.
     */
    private void setupSearch() {
        actv = (AutoCompleteTextView) findViewById(R.id.manage_group_search);
        autocompleteAdapter = new AddGroupMembersAdapter(this, null);
        actv.setAdapter(autocompleteAdapter);
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Buddy buddy = Buddy.fromCursor((Cursor) autocompleteAdapter.getItem(position));
                // ArrayAdapter.getPosition finds an existing entry by equals, so a buddy equal to
                // a member is not added twice.
                if (membersAdapter.getPosition(buddy) < 0) {
                    membersAdapter.add(buddy);
                }
                actv.setText("");
            }
        });
    }

    private void setupButtonListeners() {
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButtonClicked();
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports a cancel to the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupMembersList() {
        membersAdapter = new MembersAdapter(this, R.layout.buddy_row);
        ((ListView) findViewById(R.id.manage_group_members)).setAdapter(membersAdapter);
    }

    private void setupEnterListener() {

        View.OnKeyListener onEnterListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only the key-down of Enter is consumed, hiding the keyboard; other keys and the
                // Enter key-up pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    Util.hideSoftKeyboard(ManageGroupActivity.this, v.getWindowToken());

                    ret = true;
                }
                return ret;
            }
        };


        // groupName is only wired if a subclass has set it before onCreate reaches this step.
        if (groupName != null) {
            groupName.setOnKeyListener(onEnterListener);
        }
        actv.setOnKeyListener(onEnterListener);
    }
}
