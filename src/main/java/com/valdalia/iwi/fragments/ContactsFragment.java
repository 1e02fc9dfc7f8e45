/*
 * Shows one expandable list that merges the active chats with the contact groups loaded from the
 * friends content provider, and keeps it current through IM, group-member and loader callbacks.
 * onActivityCreated builds the merge adapter (chats first, then contacts), starts loader 0 and
 * subscribes to IWI.im and IWI.groupChatMembers, and onDestroyView undoes all three. Each finished
 * load swaps the new cursor into the contacts adapter and reapplies the collapsed state kept in
 * the activity's private preferences. On single-pane layouts a bottom action bar slides with
 * vertical finger movement, and ads are started on resume or tab selection and stopped on pause or
 * tab deselection.
 */
package com.valdalia.iwi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.IWIInviter;
import com.valdalia.iwi.activities.Searchable;
import com.valdalia.iwi.adapters.ChatsAdapter;
import com.valdalia.iwi.adapters.HomePopupAdapter;
import com.valdalia.iwi.adapters.MyExpandableListAdapter;
import com.valdalia.iwi.ads.AdAdapter;
import com.valdalia.iwi.ads.AdPolicy;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.data.GroupInvitation;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.managers.AdManager;
import com.valdalia.iwi.managers.BuddyListListener;
import com.valdalia.iwi.managers.GroupChatMembersListener;
import com.valdalia.iwi.managers.IMListener;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.util.ExpandableMergeAdapter;
import com.valdalia.iwi.util.SharedPreferencesCompat;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.HomePopup;
import com.valdalia.iwi.views.ProtocolsView;
import com.valdalia.iwi.widgets.IwiBar;

import java.util.List;
import java.util.Set;

/**
 * 好友联系人列表
 */
public class ContactsFragment extends ExpandableListFragment implements IMListener,
        LoaderManager.LoaderCallbacks<Cursor>, IwiBar.TabListener, GroupChatMembersListener, BuddyListListener,
        IViewWithPopup, AdManager.AdListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Receives a child click with the row's key already resolved; onChildClick below forwards the
     * list's arguments plus this key to Home.
     */
    public interface ContactsFragmentListener {
        boolean onChildClick(ExpandableListView parentAdapter, View view, int groupPosition,
                             int childPosition, long id, String key);
    }

    private final static String TAG = ContactsFragment.class.getSimpleName();

    /**
     * Cursor-backed adapter for the contact groups; it starts without a cursor, gets one in
     * onLoadFinished and drops it in onLoaderReset.
     */
    private MyExpandableListAdapter contactsAdapter;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private Home home;

    private ChatsAdapter chatsAdapter;

    /**
     * Holds chatsAdapter and contactsAdapter in the order they were added, so its group positions
     * span both; group names and children are all read through it.
     */
    private ExpandableMergeAdapter mergeAdapter;


    /**
     * Adapter that contains ads
     */
    private AdAdapter adAdapter = null;

    /**
     * The ad view that is currently being displayed
     */
    private View adView = null;

    /**
     * Action bar view found in onCreateView; applyPadding slides it by changing its bottom
     * padding.
     */
    private View bottomBar;

    /**
     * Last popup opened by the more button; dismissPopup closes it.
     */
    private HomePopup popup;

    /**
     * Shifts the bar's bottom padding by delta and keeps it between minus the grab height and 0,
     * so the bar can be pushed down but never grows. Example: height 100 and padding 0 give a grab
     * height of 100, so a delta of -250 is clamped to -100; from padding -20 a delta of +50 gives
     * 30, clamped to 0.
     */
    private void applyPadding(int delta) {
        int grabHeightPx = bottomBar.getHeight()
                - bottomBar.getPaddingBottom();

        int oldPadding = bottomBar.getPaddingBottom();
        int newPadding = oldPadding + delta;
        if (delta > 0) { // Shrinking

            newPadding = Math.min(0, newPadding);
        } else {
            newPadding = Math.max(-grabHeightPx, newPadding);
        }

        bottomBar.setPadding(bottomBar.getPaddingLeft(),
                bottomBar.getPaddingTop(), bottomBar.getPaddingRight(),
                newPadding);
    }

    /**
     * Disables the advertisement adapter and frees the resources if is ad was
     * previously created
     */
    private void disableAdAdapter() {
        // Stopping before dropping the reference lets enableAdAdapter create a fresh adapter on
        // the next resume or tab selection.
        if (this.adAdapter != null) {
            this.adAdapter.stop();
            this.adAdapter = null;
        }
    }

    /**
     * Enables the advertisement adapter if it is not yet enabled
     */
    private void enableAdAdapter() {
        // Only the first call after a disable asks AdManager for an adapter and starts it; later
        // calls reuse it and only ask it to show an ad again.
        if (this.adAdapter == null) {
            this.adAdapter = AdManager.getInstance().getAdAdapter(this);
            this.adAdapter.start();
        }

        if (this.adAdapter != null) {
            showAdBanner();
        }
    }

    /**
     * Loops through the groups and expands or collapses them according to the
     * preferences loaded
     */
    private void expandGroups() {
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        // The "lists" marker is written once, together with the offline group's key, so on the
        // first run the offline group starts collapsed and every other group expanded.
        if (!prefs.contains("lists")) {
            // init the preferences as the user opens IWI for the first time

            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("lists", true);
            editor.putBoolean("list-" + getString(R.string.offline), true);
            editor.commit();
        }

        ExpandableListView list = getExpandableListView();
        int total = mergeAdapter.getGroupCount();
        // A group whose "list-" key is present is collapsed and any other group, including a new
        // one, is expanded; this runs after every finished load so the stored state is applied to
        // the new cursor's groups.
        for (int i = 0; i < total; i++) {
            String name = getListName(i);

            if (prefs.contains("list-" + name)) {
                // The user wants it collapsed
                list.collapseGroup(i);
            } else {
                list.expandGroup(i);
            }
        }
    }

    /**
     * A group given as a cursor is named by its second column; any other group object is cast to
     * String. The name becomes the suffix of the "list-" preference key.
     */
    private String getListName(int groupPosition) {
        Object group = mergeAdapter.getGroup(groupPosition);

        String ret;
        if (group instanceof Cursor) {
            ret = ((Cursor) group).getString(1);
        } else {
            ret = (String) group;
        }

        return ret;
    }

    /**
     * true stores the key and false removes it; onGroupCollapse passes true and onGroupExpand
     * passes false, so a present key marks a collapsed group, as expandGroups reads it.
     */
    private void saveGroupState(int groupPosition, boolean isExpanded) {
        String name = getListName(groupPosition);
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();

        if (isExpanded) {
            editor.putBoolean("list-" + name, true);
        } else {
            editor.remove("list-" + name);
        }

        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Wires the bar's search and more buttons; more builds a new popup on each click with this
     * fragment as container, and its choices come back through onItemClick.
     */
    private void setupActions() {
        View search = bottomBar.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Searchable.class));
            }
        });
        View more = bottomBar.findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup = new HomePopup(getActivity(), ContactsFragment.this, bottomBar);
                popup.show();
            }
        });
    }

    /**
     * True when the default display is taller than 600 pixels.
     */
    private boolean shouldShowAds() {
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        return (disp.getHeight() > 600);
    }

    @Override
    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public void onActiveChatClosed(String key) {
        // Chat rows come from chatsAdapter, so only that adapter is refreshed.
        chatsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        ExpandableListView listView = (ExpandableListView) getView().findViewById(android.R.id.list);

        // list
        contactsAdapter = new MyExpandableListAdapter(
                getActivity(),
                null,/* initial cursor */
                R.layout.group_view,
                R.layout.buddy_row,
                R.layout.group_row,
                false/* contacts */);

        // Touches on the list reach onTouch so the bottom bar can slide; onTouch returns false, so
        // list scrolling is not taken over.
        listView.setOnTouchListener(this);
        chatsAdapter = new ChatsAdapter(getActivity());
        mergeAdapter = new ExpandableMergeAdapter();
        // Chats are added before contacts, so their groups take the first positions;
        // onNewActiveChat relies on this when it expands group 0.
        mergeAdapter.addAdapter(chatsAdapter);
        mergeAdapter.addAdapter(contactsAdapter);
        setListAdapter(mergeAdapter);
        onContentChanged();

        // Loader id 0 is the one destroyed in onDestroyView; its results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        setupActions();
        // These subscriptions are paired with the unsubscribes in onDestroyView.
        IWI.im.subscribe(this);

        IWI.groupChatMembers.subscribe(this);
    }

    @Override
    public void onAdAvailable() {

    }

    @Override
    public void onAdPolicyChanged(AdPolicy policy) {

    }

    @Override
    public void onAdUnavailable() {
        removeAdBanner();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a Home; any other host throws
        // ClassCastException here.
        this.home = (Home) activity;
    }

    @Override
    public void onBuddyRequest(BuddyRequest br) {

    }

    @Override
    public void onBuddyUpdate(List<Buddy> buddies) {

    }

    @Override
    public boolean onChildClick(ExpandableListView parentAdapter, View view, int groupPosition, int childPosition, long id) {
        // The child at a merged position is either a cursor, turned into a key by Buddy.getKey, or
        // a string key itself. The click goes to Home only while attached and is reported as
        // handled either way.
        ExpandableMergeAdapter adapter = (ExpandableMergeAdapter) parentAdapter.getExpandableListAdapter();

        String key;
        Object child = adapter.getChild(groupPosition, childPosition);
        if (child instanceof Cursor) {
            key = Buddy.getKey((Cursor) child);
        } else {
            key = (String) child;
        }
        if (home != null)
            home.onChildClick(parentAdapter, view, groupPosition, childPosition, id, key);

        return true;
    }

    @Override
    public void onCommPointMissing(String proto, String commPoint) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Loads the friends groups sorted by groupkey; the throttle spaces reloads at least 2000
        // ms apart, so bursts of provider changes cause fewer list rebuilds.
        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),
                FriendColumns.GROUPS_URI,
                FriendColumns.GROUPS_PROJECTION,
                FriendColumns.FRIENDS_SELECTION,
                null,
                "groupkey ASC");

        cursorLoader.setUpdateThrottle(2000);
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer with the invite and add-account buttons is attached here, before
        // onActivityCreated sets the list adapter.
        View root = inflater.inflate(R.layout.friends_view, container, false);

        // Prepare the footer
        View footer = inflater.inflate(R.layout.contacts_footer, null);

        // Setup the invite button
        View invite = footer.findViewById(R.id.contacts_invite);
        invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start the activity
                startActivity(new Intent(getActivity(), IWIInviter.class));
            }
        });

        // Setup the add account button
        View addAccount = footer.findViewById(R.id.contacts_add_account);
        addAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start the account picker activity
                startActivity(new Intent(getActivity(), ProtocolsView.class));
            }
        });

        ListView contactsList = (ListView) root.findViewById(android.R.id.list);
        contactsList.addFooterView(footer);

        // Kept for setupActions and applyPadding, which both run after the view exists.
        bottomBar = root.findViewById(R.id.iwiactionbar);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IWI.im.unsubscribe(this);
        IWI.groupChatMembers.unsubscribe(this);

        // Clearing the adapter and destroying loader 0 lets go of the cursor; a recreated view
        // starts a new loader in onActivityCreated.
        setListAdapter((ExpandableListAdapter) null);

        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.home = null;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        saveGroupState(groupPosition, true);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        saveGroupState(groupPosition, false);
    }

    @Override
    public void onGroupInvitation(GroupInvitation invitation) {

    }

    @Override
    public void onGroupMemberUpdate(Set set) {
        // Member changes can touch rows from either adapter, so the merged adapter is refreshed.
        mergeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHistoryArrived(Buddy buddy, int page, String propId) {

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
        // Tags are compared by identity with the HomePopupAdapter constants; any other item only
        // dismisses the popup.
        if (v.getTag() == HomePopupAdapter.menuSearchPeople) {
            startActivity(new Intent(getActivity(), Searchable.class));
        } else if (v.getTag() == HomePopupAdapter.menuAddContact) {
            Util.showAddBuddy(getActivity());
        }
        dismissPopup();
    }

    @Override
    public void onJoinedDiscussion(String invitee) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        contactsAdapter.swapCursor(data);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // Expand the groups as per user's preference
        expandGroups();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter drops its reference first.
        contactsAdapter.swapCursor(null);
    }

    @Override
    public void onMessageAdded(String from, Message msg) {
        chatsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMessageReceived(String from, String message) {
        // Returning false leaves the message unhandled here.
        return false;
    }

    @Override
    public void onMutedGroups(List groups) {
        chatsAdapter.notifyDataSetChanged();
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNewActiveChat(String key) {
        chatsAdapter.notifyDataSetChanged();

        // Group 0 comes from chatsAdapter, the first adapter merged, so a new chat becomes visible
        // in its expanded group.
        ExpandableListView list = (ExpandableListView) getView().findViewById(android.R.id.list);
        if (list != null) {
            list.expandGroup(0);
        }
    }

    @Override
    public void onNewOpenChat(String key) {

    }

    @Override
    public void onNotTyping(String from, String msg) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ads stop while paused and restart in onResume.
        disableAdAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        enableAdAdapter();
    }

    @Override
    public void onTabReselected(IwiBar.Tab tab) {
        // Reselecting the tab scrolls back to the top.
        setSelection(0);
        getExpandableListView().invalidate();
    }

    @Override
    public void onTabSelected(IwiBar.Tab tab) {
        enableAdAdapter();
    }

    @Override
    public void onTabUnselected(IwiBar.Tab tab) {
        disableAdAdapter();
    }

    /**
     * Finger Y from the previous touch event, rounded to whole pixels; set on ACTION_DOWN and
     * after each move.
     */
    private int lastY;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Sliding is skipped in two-pane layouts. y is rounded to the nearest pixel, 120.6 giving
        // 121. DOWN records lastY, so its delta is 0; a MOVE from 300 to 280 gives -20 and lowers
        // the bar's bottom padding by 20; UP, CANCEL and every other action return without change.
        // false is returned in every case, so the list keeps handling the gesture.
        if (!home.isTwoPane()) {
            int y = (int) (e.getY() + 0.5);

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    return false;
            }
            // Slide the bottom bar along with the finger
            applyPadding(y - lastY);
            lastY = y;
        }
        return false;
    }

    @Override
    public void onTyped(String from, String msg) {

    }

    @Override
    public void onTyping(String from, String msg) {

    }

    @Override
    public void onUnreadMessage(String key) {
        // An unread count change only affects chat rows.
        chatsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUnreadMessageRemoved(String key) {
        chatsAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the ad banner from the user interface.
     */
    public void removeAdBanner() {
        // Sanity check
        if (this.adAdapter == null || this.adView == null) {
            // Returns early unless an ad adapter, an ad view and the fragment's view all exist.
            return;
        }
        if (this.adView == null || getView() == null) {
            return;
        }
        ViewGroup adPlaceholder = (ViewGroup) getView().findViewById(R.id.ad_placeholder);

        // Remove the previous ad view if previously added
        if (this.adView.getParent() != null) {
            ((ViewGroup) this.adView.getParent()).removeView(adView);
        }

        // Prepare the place holder and hide it
        adPlaceholder.setVisibility(View.GONE);
        adPlaceholder.removeAllViews();

        // With the reference gone, a repeated call stops at the first check.
        this.adView = null;
    }

    /**
     * Shows an ad banner in the user interface if its available.
     */
    public void showAdBanner() {
        if (this.adAdapter != null) {
            // Does nothing while ads are disabled.
            this.adAdapter.showAd();
        }
    }
}
