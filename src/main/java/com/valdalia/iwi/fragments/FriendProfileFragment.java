/*
 * Shows the profile of one buddy, named by a "key" argument, with its avatar, a detail list and
 * chat, add-contact and more buttons. onActivityCreated resolves the buddy from IWI.buddyList, or
 * from the group chat members when the key names a group member, and the profile and buttons are
 * then built on the first global layout because they need measured view heights. The fragment
 * listens for buddy-list updates from onCreate to onDestroy and rebuilds the profile whenever the
 * shown buddy changes. Choices from the stranger popup arrive in onItemClick, and a deletion
 * confirmed in ReportBlockDeletePicker closes the activity.
 */
package com.valdalia.iwi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.ReportBlockDeletePicker;
import com.valdalia.iwi.adapters.FriendProfileAdapter;
import com.valdalia.iwi.adapters.StrangerPopupAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.managers.BuddyListListener;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.StrangerProfilePopup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FriendProfileFragment extends IWIFragment implements AdapterView.OnItemClickListener, BuddyListListener, IViewWithPopup, StrangerProfilePopup.IStrangerProfilePopupContainer {

    private static final String TAG = FriendProfileFragment.class.getSimpleName();

    /**
     * Key from the arguments or saved state; buddy is resolved from it and stays null when neither
     * lookup knows the key.
     */
    private String key;
    private Buddy buddy;

    private StrangerProfilePopup popup;

    private void addBuddy(Buddy buddy) {
        // Sends the add request and at once tags the local object with the default list. A group
        // member is asked for as the account it is.
        IWI.buddyList.sendAddBuddy(buddy.account_uid, buddy.proto,
                buddy.isGroupMember() ? buddy.getGroupMemberBuid() : buddy.buid, Constants.DEFAULT_LIST);
        buddy.setListName(Constants.DEFAULT_LIST);
    }

    /**
     * Only attaches args; the "key" entry is read later in setupExtras.
     */
    public static FriendProfileFragment newInstance(Bundle args) {
        FriendProfileFragment f = new FriendProfileFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Every variant carries the buddy's key, buid, alias and block state. A contact gets the
     * delete option and is started for a result so onActivityResult can close the profile after
     * deletion; a stranger gets the report option and is started without one.
     */
    private void performDeleteBlockReportAction() {
        Intent i = new Intent(getActivity(), ReportBlockDeletePicker.class);
        i.putExtra("block", true);
        i.putExtra("key", buddy.getKey());
        i.putExtra("buid", buddy.buid);
        i.putExtra("display_name", buddy.getDisplAlias());
        i.putExtra("is_blocked", buddy.isBlocked());

        if (isInContacts()) {
            i.putExtra("delete", true);
            startActivityForResult(i, ReportBlockDeletePicker.DELETE_REQUEST_CODE);
        } else {
            i.putExtra("report", true);
            this.getActivity().startActivity(i);
        }
    }

    private void setupActionBar() {
        setupChatButton();
        setupAddContactButton();
        setupMoreButton();
    }

    private void setupAddContactButton() {
        View addContact = getView().findViewById(R.id.add_contact);
        // Shown only for strangers; setupActionBar runs again on each buddy update, so the button
        // hides once the buddy becomes a contact.
        if (!isInContacts()) {
            addContact.setVisibility(View.VISIBLE);
            addContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addBuddy(buddy);
                }
            });
        } else {
            addContact.setVisibility(View.GONE);
        }
    }

    private void setupBuddy() {
        // The regular buddy list is asked first.
        buddy = IWI.buddyList.getBuddy(key);
        // Friends never looks up group members; their group keeps them.
        if (buddy == null && Util.isGroupMember(Util.getBuid(key))) {
            buddy = IWI.groupChatMembers.getMember(Util.getUid(key), Util.getProtoProto(key), Util.getBuid(key));
        }
    }

    private void setupChatButton() {
        TextView chatBtn = ((TextView) getView().findViewById(R.id.chat_text));
        chatBtn.setText(getActivity().getResources().getString(R.string.menu_chat).toUpperCase());

        getView().findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.startChat(getActivity(), buddy.getKey());
            }
        });
    }

    /**
     * When arguments exist their key replaces one restored in onCreate; without arguments the
     * restored key is kept.
     */
    private void setupExtras() {
        Bundle args = getArguments();
        if (args != null) {
            key = args.getString("key");
        }
    }

    private void setupMoreButton() {
        final View moreBtn = getView().findViewById(R.id.more);

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup on each click, anchored to the button's parent; its choices come
                // back through onItemClick.
                popup = new StrangerProfilePopup(getActivity(), FriendProfileFragment.this, (View) moreBtn.getParent());
                popup.show();
            }
        });
    }

    private void setupProfile() {
        ImageView imView = (ImageView) getView().findViewById(R.id.stranger_icon);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .cacheOnDisc()
                .build();
        // The default image is shown while loading, for an empty path and on failure; loaded
        // images are cached on disk.
        ImageLoader.getInstance().displayImage(buddy.getIconPath(), imView, options);
        // Padding is the image height minus the title height, for example 200 - 60 = 140 px; the
        // heights are only set after layout, so this runs from the layout listener or a later
        // buddy update.
        int padding = imView.getHeight() - getView().findViewById(R.id.title).getHeight();
        StickyListHeadersListView listview = (StickyListHeadersListView) getView().findViewById(R.id.listview);
        listview.setAdapter(new FriendProfileAdapter(getActivity(), padding, buddy));
    }

    @Override
    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * Fixed answers for the popup container: this profile is never a group and never muted.
     */
    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isInContacts() {
        boolean isContact;
        // A group member counts as a contact when the buddy list has an entry for its member proto
        // and buid; any other buddy is checked by key.
        if (Util.isGroupMember(buddy.buid)) {
            isContact = IWI.buddyList.findBuddy(buddy.getGroupMemberProto(), buddy.getGroupMemberBuid()) != null;
        } else {
            isContact = IWI.buddyList.isContact(key);
        }
        return isContact;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isStarred() {
        return buddy.isStarred();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Take some details from the arguments
        setupExtras();
        // setupExtras has to run first because setupBuddy reads key.
        setupBuddy();

        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before the setup so it runs on the first layout pass only.
                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                setupProfile();
                setupActionBar();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed deletion closes the host activity; every other result leaves the
        // profile open.
        if (requestCode == ReportBlockDeletePicker.DELETE_REQUEST_CODE && resultCode == ReportBlockDeletePicker.RESULT_DELETED) {
            getActivity().finish();
        }
    }

    public void onBuddyUpdate(List<Buddy> list) {
        for (Buddy newBuddy : list) {
            // Only the entry equal to the shown buddy replaces it, and the profile and buttons are
            // rebuilt with the new data while the view exists (not on the back stack).
            if (newBuddy.equals(buddy)) {
                buddy = newBuddy;

                if (getView() != null) {
                    setupProfile();
                    setupActionBar();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unsubscribe in onDestroy, so updates also arrive while no view exists,
        // which onBuddyUpdate checks.
        IWI.buddyList.subscribe(this);

        if (savedInstanceState != null && savedInstanceState.containsKey("key")) {
            key = savedInstanceState.getString("key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.friend_profile_layout, container, false);

        // INVISIBLE keeps the title's layout space, so its height is still there for the padding
        // in setupProfile.
        root.findViewById(R.id.title).setVisibility(View.INVISIBLE);

        return root;
    }

    @Override
    public void onDestroy() {
        IWI.buddyList.unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
        // Tags are compared by identity with the StrangerPopupAdapter constants; an unknown tag
        // throws before dismissPopup, leaving the popup open.
        Object o = v.getTag();
        if (o == StrangerPopupAdapter.menuItemChat) {
            Util.startChat(getActivity(), buddy.getKey());
        } else if (o == StrangerPopupAdapter.menuItemHistory) {
            Util.showHistory(getActivity(), key);
        } else if (o == StrangerPopupAdapter.menuItemReportBlock) {
            performDeleteBlockReportAction();
        } else if (o == StrangerPopupAdapter.menuItemAddToContacts) {
            // Adds a stranger; for a contact it toggles the favourite mark.
            if (!isInContacts()) {
                addBuddy(buddy);
            } else if (buddy.isStarred()) {
                IWI.buddyList.removeBuddyFromFavorites(buddy);
            } else {
                IWI.buddyList.addBuddyToFavorites(buddy);
            }
        } else if (o == StrangerPopupAdapter.menuItemRename) {
            Util.showRenameBuddyView(getActivity(), buddy);
        } else if (o == StrangerPopupAdapter.menuItemShortcut) {
            Util.createShortcut(getActivity(), buddy);
            Util.showToast(getActivity(), R.string.shortcut_created, Toast.LENGTH_SHORT);
        } else {
            throw new IllegalArgumentException("Wrong popup item");
        }

        dismissPopup();
    }

}
