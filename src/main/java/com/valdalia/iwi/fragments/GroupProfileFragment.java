package com.valdalia.iwi.fragments;

import android.app.Activity;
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
import com.valdalia.iwi.adapters.GroupChatMembersAdapter;
import com.valdalia.iwi.adapters.StrangerPopupAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.BuddyPickerView;
import com.valdalia.iwi.views.StrangerProfilePopup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Profile screen for a group chat, identified by the "key" argument: the group's icon and name,
 * its members, and the group menu (leave, mute, history, shortcut, invite, chat).
 */
public class GroupProfileFragment extends IWIFragment implements StrangerProfilePopup.IStrangerProfilePopupContainer {

	private static final String TAG = GroupProfileFragment.class.getSimpleName();

	private static final int BUDDY_PICKER_REQUEST_CODE = 124;

	private String key;
	private Buddy group;

	private StrangerProfilePopup popup;
	private GroupChatMembersAdapter membersAdapter;

	/**
	 * The args are expected to carry the group's key under "key".
	 */
	public static GroupProfileFragment newInstance(Bundle args) {
		GroupProfileFragment f = new GroupProfileFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Each picked buddy is added to the group's list, which is what makes a buddy a member of the
	 * group (members are the buddies whose list name is the group id).
	 */
	private void inviteBuddies(String[] keys) {
		for (String buddyKey : keys) {
			IWILOG.i(TAG, "inviting " + buddyKey + " to " + key);
			IWI.buddyList.sendAddBuddy(group.account_uid, group.proto, Util.getBuid(buddyKey), group.getGid());
		}
	}

	/**
	 * Closes the group's chat, leaves the group and closes this screen.
	 */
	private void leaveGroup() {
		IWI.im.closeActiveChat(key, true);
		IWI.buddyList.leaveGroup(group);
		getActivity().finish();
	}

	private void setupActionBar() {
		TextView chatBtn = ((TextView) getView().findViewById(R.id.chat_text));
		chatBtn.setText(getActivity().getResources().getString(R.string.menu_chat).toUpperCase());

		getView().findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.startChat(getActivity(), key);
			}
		});

		// A group is never added as a contact from here.
		getView().findViewById(R.id.add_contact).setVisibility(View.GONE);

		final View moreBtn = getView().findViewById(R.id.more);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup = new StrangerProfilePopup(getActivity(), GroupProfileFragment.this, (View) moreBtn.getParent());
				popup.show();
			}
		});
	}

	private void setupExtras() {
		Bundle args = getArguments();
		if (args != null) {
			key = args.getString("key");
		}
	}

	private void setupGroup() {
		group = IWI.buddyList.getBuddy(key);
	}

	/**
	 * A group nobody has reported members for has no member map yet, and then shows none.
	 */
	private void setupMembers() {
		if (IWI.groupChatMembers.getBuddiesCount(group.buid) > 0) {
			membersAdapter.setData(IWI.groupChatMembers.getGroupMembers(group.buid));
		}
	}

	private void setupProfile() {
		ImageView imView = (ImageView) getView().findViewById(R.id.stranger_icon);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_group_image)
				.showImageForEmptyUri(R.drawable.default_group_image)
				.showImageOnFail(R.drawable.default_group_image)
				.cacheOnDisc()
				.build();
		ImageLoader.getInstance().displayImage(group.getIconPath(), imView, options);
		// As in the friend profile, the first list row is padding that leaves the icon visible
		// above the members; the heights are valid only after layout.
		int padding = imView.getHeight() - getView().findViewById(R.id.title).getHeight();
		membersAdapter = new GroupChatMembersAdapter(this, padding, group.getDisplAlias(), null);
		StickyListHeadersListView listview = (StickyListHeadersListView) getView().findViewById(R.id.listview);
		listview.setAdapter(membersAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the padding; a member's row opens that member's profile.
				if (position > 0) {
					Util.showFriendInfo(getActivity(), membersAdapter.getItem(position - 1).getKey());
				}
			}
		});
		setupMembers();
	}

	@Override
	public void dismissPopup() {
		if (popup != null) {
			popup.dismiss();
		}
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public boolean isInContacts() {
		return IWI.buddyList.isContact(key);
	}

	@Override
	public boolean isMuted() {
		// A stored group reads back unmuted; Friends keeps the groups muted in this run.
		return group.isMuted() || IWI.buddyList.isGroupMuted(group.getGid());
	}

	@Override
	public boolean isStarred() {
		return group.isStarred();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupExtras();
		// Must come after setupExtras, because key has to be set first.
		setupGroup();

		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Built once from the first layout; later changes come from the listeners.
				getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

				setupProfile();
				setupActionBar();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BUDDY_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			inviteBuddies(data.getStringArrayExtra(BuddyPickerView.SELECTED));
		}
	}

	@Override
	public void onBuddyUpdate(List<Buddy> list) {
		for (Buddy newBuddy : list) {
			// Only the entry equal to the shown group replaces it.
			if (newBuddy.equals(group)) {
				group = newBuddy;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unsubscribes in onDestroy, so they last for the fragment's lifetime.
		IWI.buddyList.subscribe(this);
		IWI.groupChatMembers.subscribe(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.friend_profile_layout, container, false);

		// Kept INVISIBLE so that it still takes space, which setupProfile uses for the list
		// padding.
		root.findViewById(R.id.title).setVisibility(View.INVISIBLE);

		return root;
	}

	@Override
	public void onDestroy() {
		IWI.buddyList.unsubscribe(this);
		IWI.groupChatMembers.unsubscribe(this);
		super.onDestroy();
	}

	@Override
	public void onGroupMemberUpdate(Set gids) {
		// Members are shown once the profile is built.
		if (membersAdapter != null) {
			setupMembers();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		Object o = v.getTag();
		if (o == StrangerPopupAdapter.menuItemChat) {
			Util.startChat(getActivity(), key);
		} else if (o == StrangerPopupAdapter.menuItemHistory) {
			Util.showHistory(getActivity(), key);
		} else if (o == StrangerPopupAdapter.menuItemShortcut) {
			Util.createShortcut(getActivity(), group);
			Util.showToast(getActivity(), R.string.shortcut_created, Toast.LENGTH_SHORT);
		} else if (o == StrangerPopupAdapter.menuItemLeave) {
			leaveGroup();
		} else if (o == StrangerPopupAdapter.menuItemMute) {
			boolean mute = !isMuted();
			IWI.buddyList.muteGroup(key, mute);
			// The buddy muteGroup marks is a fresh copy, so the shown group is marked too.
			group.muted = mute;
		} else if (o == StrangerPopupAdapter.menuItemInvite) {
			startActivityForResult(Util.makeBuddyPickerIntent(getActivity(), group), BUDDY_PICKER_REQUEST_CODE);
		} else {
			throw new IllegalArgumentException("Wrong popup item");
		}

		dismissPopup();
	}
}
