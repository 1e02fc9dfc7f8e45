package com.valdalia.iwi.contacts;

import static com.valdalia.iwi.AppHost.next;
import static com.valdalia.iwi.contacts.ContactsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.AutoCompleteTextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.GroupInfo;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.views.BuddyPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** J12: group chat info: members, invite, mute, leave. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupTest {

	private final Gateway gateway = new Gateway();

	@After
	public void stop() {
		gateway.stop();
	}

	/** The group's icon in the list opens its info with the members; a buddy picked in Invite joins them. */
	@Test
	public void membersAndInviteFromList() throws Exception {
		signedOn(gateway, "alice", "bob");
		gateway.makeBuddies(AIM, ME, "bob");
		gateway.createGroup(AIM, "g1", "Team", ME, "alice");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		listRow(home, "Team").findViewById(R.id.icon_wrap).performClick();
		GroupInfo info = next(GroupInfo.class);
		assertTrue(shows(info, "alice"));

		info.findViewById(R.id.more).performClick();
		clickPopupRow("Invite");
		Intent pickIntent = shadowOf(info).peekNextStartedActivityForResult().intent;
		BuddyPickerView picker = next(BuddyPickerView.class);
		AutoCompleteTextView search = (AutoCompleteTextView) picker.findViewById(R.id.manage_group_search);
		search.requestFocus();
		search.setText("bo");
		assertTrue(until(() -> search.getAdapter().getCount() == 1));
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertTrue(shows(picker, "bob"));
		picker.findViewById(R.id.save_button).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(info).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(until(() -> gateway.groupMembers("g1").contains("bob")));
		assertTrue(shows(info, "bob"));
	}

	/** Mute and unmute reach the stand-in; the menu and the list's mute mark follow, also on a reopened info. */
	@Test
	public void muteAndUnmute() throws Exception {
		GroupInfo info = teamInfo();
		info.findViewById(R.id.more).performClick();
		clickPopupRow("Mute");
		assertTrue(until(() -> gateway.isGroupMuted("g1", ME)));
		assertTrue(IWI.buddyList.isGroupMuted("g1"));
		GroupInfo again = teamInfo();
		again.findViewById(R.id.more).performClick();
		clickPopupRow("Unmute");
		assertTrue(until(() -> !gateway.isGroupMuted("g1", ME)));
		assertFalse(IWI.buddyList.isGroupMuted("g1"));
	}

	/** Leave tells the stand-in, closes the info, and takes the group and its members out of the list. */
	@Test
	public void leave() throws Exception {
		GroupInfo info = teamInfo();
		info.findViewById(R.id.more).performClick();
		clickPopupRow("Leave group");
		assertTrue(info.isFinishing());
		assertTrue(until(() -> !gateway.groupMembers("g1").contains(ME)));
		assertNull(buddy("g1;"));
		Cursor rows = IWI.getInstance().getContentResolver().query(FriendColumns.FRIENDS_URI, null, "buid GLOB ?", new String[] {"g1;*"}, null);
		assertEquals(0, rows.getCount());
		rows.close();
	}

	/** The group chat's header opens the group info (groups used to open nothing). */
	@Test
	public void chatHeaderOpensGroupInfo() throws Exception {
		teamInfo();
		Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("chatKey", "me#aim#g1;")).setup().get();
		AppHost.idle();
		home.findViewById(R.id.header_name).performClick();
		assertEquals("me#aim#g1;", next(GroupInfo.class).getIntent().getStringExtra("key"));
	}

	/** With buddy pictures on, the group's row among the open chats shows its picture. */
	@Test
	public void openGroupChatRowShowsItsPicture() throws Exception {
		teamInfo();
		Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("chatKey", "me#aim#g1;")).setup().get();
		home.findViewById(R.id.home_tab_contacts).performClick();
		ExpandableListView list = (ExpandableListView) home.findViewById(android.R.id.list);
		View[] chatRow = new View[1];
		assertTrue(until(() -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 2000);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i).findViewById(R.id.buddy_icon) != null && AppHost.withText(list.getChildAt(i), "Team") != null)
					chatRow[0] = list.getChildAt(i);
			}
			return chatRow[0] != null;
		}));
		assertEquals(View.VISIBLE, chatRow[0].findViewById(R.id.buddy_icon).getVisibility());
	}

	/** A member is removed by a group id still carrying its ';' part, as the other member lookups take it. */
	@Test
	public void memberRemovedByGidWithItsSuffix() throws Exception {
		teamInfo();
		String buid = IWI.groupChatMembers.getBuddyByPosition("g1", 0).buid;
		IWI.groupChatMembers.removeGroupMember(ME, PROTO, buid, buid);
		assertEquals(0, IWI.groupChatMembers.getBuddiesCount("g1"));
	}

	/** Saving the picker with nobody picked returns nothing and keeps it open. */
	@Test
	public void pickerNeedsABuddy() throws Exception {
		GroupInfo info = teamInfo();
		info.findViewById(R.id.more).performClick();
		clickPopupRow("Invite");
		BuddyPickerView picker = next(BuddyPickerView.class);
		picker.findViewById(R.id.save_button).performClick();
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.close_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	private GroupInfo teamInfo() throws Exception {
		if (!gateway.isOnline(ME, AIM)) {
			signedOn(gateway, "alice");
			gateway.createGroup(AIM, "g1", "Team", ME, "alice");
			assertTrue(until(() -> buddy("g1;") != null && IWI.groupChatMembers.getBuddiesCount("g1") == 1));
		}
		return Robolectric.buildActivity(GroupInfo.class, new Intent().putExtra("key", "me#aim#g1;")).setup().get();
	}
}
