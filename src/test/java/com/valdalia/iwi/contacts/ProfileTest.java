/*
 * Drives the contact profile screen under Robolectric against a Gateway the app talks to, and
 * checks both what the screen shows and what the gateway records. Most tests start from
 * bobsProfile, which signs on the ME account on AIM with bob as a buddy and builds the profile
 * activity straight from a chat key. The group-member tests instead open carol's profile through
 * carolInGroup, from a group's info screen. Actions go through the profile's more popup and the
 * ReportBlockDeletePicker. Each result is then read back from the gateway's stored buddy data and
 * from the app's own buddy record via buddy().
 */
package com.valdalia.iwi.contacts;

import static com.valdalia.iwi.AppHost.next;
import static com.valdalia.iwi.AppHost.withText;
import static com.valdalia.iwi.contacts.ContactsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.R;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.activities.FriendInfoActivity;
import com.valdalia.iwi.activities.GroupInfo;
import com.valdalia.iwi.activities.ReportActivity;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.ReportBlockDeletePicker;
import com.valdalia.iwi.views.RenameBuddyView;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J11: the contact profile and what it offers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own gateway and no buddy
	 * data carries over between tests.
	 */
	private final Gateway gateway = new Gateway();

	@After
	public void stop() {
		// Runs after each test whether it passed or failed, so the gateway is always shut down.
		gateway.stop();
	}

	/** A buddy's picture in the list opens the profile with his details; Chat opens his chat on Home. */
	@Test
	public void profileFromListThenChat() throws Exception {
		signedOn(gateway, "bob");
		gateway.makeBuddies(AIM, ME, "bob");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The click goes to the picture view inside bob's row, which is the part of the row this
		// test expects to open the profile.
		listRow(home, "bob").findViewById(R.id.pic_and_prim).performClick();
		FriendInfoActivity profile = next(FriendInfoActivity.class);
		// The test waits until the buddy_id view exists before reading it, because the details may
		// not be there when the activity starts.
		assertTrue(until(() -> profile.findViewById(R.id.buddy_id) != null));
		assertEquals("bob", ((TextView) profile.findViewById(R.id.buddy_id)).getText().toString());
		profile.findViewById(R.id.chat).performClick();
		// Chat opens no chat screen of its own; it starts Home with a chatKey extra. The expected
		// value me#aim#bob joins the account, the protocol and the buddy.
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(Home.class.getName(), chat.getComponent().getClassName());
		assertEquals("me#aim#bob", chat.getStringExtra("chatKey"));
	}

	/** Rename and the favourite mark reach the stand-in, and the list takes them from its answer. */
	@Test
	public void renameAndFavourite() throws Exception {
		FriendInfoActivity profile = bobsProfile();
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Rename");
		// The alias is typed with spaces around it, yet both the gateway and the buddy record end
		// up holding Bobby, so the spaces are trimmed before it is sent.
		RenameBuddyView rename = next(RenameBuddyView.class);
		((EditText) rename.findViewById(R.id.friend_info_alias)).setText(" Bobby ");
		click(rename, "Update");
		assertTrue(rename.isFinishing());
		assertTrue(shows(profile, "Bobby"));
		// The gateway keeps buddies per account and protocol, keyed by buddy name; each buddy is a
		// map of fields such as alias, starred and privacy.
		assertEquals("Bobby", gateway.buddies(ME, AIM).get("bob").get("alias"));
		assertEquals("Bobby", buddy("bob").getAlias());

		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Add to favorites");
		// The popup row follows the current state: once bob is a favourite, the same menu offers
		// Remove from favorites. Both sides are awaited in one condition, since the buddy record
		// only changes after the gateway's answer.
		assertTrue(until(() -> Boolean.TRUE.equals(gateway.buddies(ME, AIM).get("bob").get("starred")) && buddy("bob").isStarred()));
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Remove from favorites");
		assertTrue(until(() -> Boolean.FALSE.equals(gateway.buddies(ME, AIM).get("bob").get("starred")) && !buddy("bob").isStarred()));
	}

	/** Block and unblock each ask the stand-in for that state (they used to send one and the same payload). */
	@Test
	public void blockThenUnblock() throws Exception {
		FriendInfoActivity profile = bobsProfile();
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Delete or block");
		click(next(ReportBlockDeletePicker.class), "Block contact");
		// Blocking sets the gateway's privacy field to 0 and moves bob into the Blocked list.
		// Unblocking, further down, sets it to 1 and returns him to Buddies.
		assertTrue(until(() -> Integer.valueOf(0).equals(gateway.buddies(ME, AIM).get("bob").get("privacy"))));
		assertTrue(until(() -> "Blocked".equals(buddy("bob").getBlistName())));

		// bobsProfile finds the account already online and skips setup, so this call only builds a
		// fresh profile that reads bob as blocked.
		profile = bobsProfile();
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Delete or block");
		ReportBlockDeletePicker picker = next(ReportBlockDeletePicker.class);
		// For a blocked buddy the picker offers Unblock contact in place of Block contact.
		assertNull(withText(picker.getWindow().getDecorView(), "Block contact"));
		click(picker, "Unblock contact");
		assertTrue(until(() -> Integer.valueOf(1).equals(gateway.buddies(ME, AIM).get("bob").get("privacy"))));
		assertTrue(until(() -> "Buddies".equals(buddy("bob").getBlistName())));
	}

	/** Delete asks first; Yes removes the buddy here and at the stand-in and closes the profile too. */
	@Test
	public void deleteClosesProfile() throws Exception {
		FriendInfoActivity profile = bobsProfile();
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Delete or block");
		// The picker's intent is peeked at rather than taken, so next() can still open the picker.
		// The intent is kept so the picker's result can be handed back to the profile at the end.
		Intent pickerIntent = shadowOf(profile).peekNextStartedActivityForResult().intent;
		ReportBlockDeletePicker picker = next(ReportBlockDeletePicker.class);
		click(picker, "Delete");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Declining the confirmation leaves the picker open and the buddy in place.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(picker.isFinishing());
		click(picker, "Delete");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(picker.isFinishing());
		assertEquals(ReportBlockDeletePicker.RESULT_DELETED, shadowOf(picker).getResultCode());
		// Robolectric does not pass a finished activity's result to its caller, so the test
		// delivers RESULT_DELETED to the profile itself.
		shadowOf(profile).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
		assertTrue(profile.isFinishing());
		// The deletion reaches both sides: the gateway drops bob, and the app's buddy record goes
		// away.
		assertTrue(until(() -> gateway.buddies(ME, AIM).get("bob") == null));
		assertNull(buddy("bob"));
	}

	/** A presence change while the profile's view is gone (its fragment detached, as on the back stack) does no harm. */
	@Test
	public void buddyUpdateWhileTheProfileViewIsGone() throws Exception {
		FriendInfoActivity profile = bobsProfile();
		FragmentManager fragments = profile.getSupportFragmentManager();
		Fragment shown = fragments.findFragmentById(R.id.wrapper);
		// Detaching the fragment in the wrapper container removes its view while the fragment
		// stays with the activity. executePendingTransactions makes the commit take effect at
		// once.
		fragments.beginTransaction().detach(shown).commit();
		fragments.executePendingTransactions();
		assertNull(shown.getView());
		// Signing bob off on the gateway sends a presence change that reaches the profile while it
		// has no view. The wait for OFFLINE shows the change arrived in the app.
		gateway.sessionOf("bob", AIM).signOffAll();
		assertTrue(until(() -> buddy("bob").getPrim() == Prim.OFFLINE));
		// Reattaching builds the view again, and it must still show bob.
		fragments.beginTransaction().attach(shown).commit();
		fragments.executePendingTransactions();
		assertTrue(shows(profile, "bob"));
	}

	/** Add shortcut asks the launcher for an icon that opens the chat. */
	@Test
	public void homeScreenShortcut() throws Exception {
		FriendInfoActivity profile = bobsProfile();
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Add shortcut");
		// The shortcut goes out as a broadcast from the application. The first one carries the
		// launcher's install action, bob's name as the label, and a chat intent with the same chat
		// key the Chat button uses.
		assertTrue(until(() -> !shadowOf(profile.getApplication()).getBroadcastIntents().isEmpty()));
		Intent install = shadowOf(profile.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("bob", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("me#aim#bob", open.getStringExtra("chatKey"));
	}

	/** A group member who is no contact opens from the group's info; Report (sent for the IWI account) and Block reach the stand-in. */
	@Test
	public void reportAndBlockGroupMember() throws Exception {
		FriendInfoActivity profile = carolInGroup();
		profile.findViewById(R.id.more).performClick();
		clickPopupRow("Report or block");
		ReportBlockDeletePicker picker = next(ReportBlockDeletePicker.class);
		// For a group member who is not a contact, the picker has no Delete row.
		assertNull(withText(picker.getWindow().getDecorView(), "Delete"));
		click(picker, "Report");
		ReportActivity report = next(ReportActivity.class);
		click(report, "Spam");
		assertTrue(report.isFinishing());
		// The report is stored by the gateway. xuid names the member as the group id and the name
		// joined by a semicolon, and uid is the IWI account.
		assertTrue(until(() -> gateway.reports().size() == 1));
		assertEquals("spam", gateway.reports().get(0).get("report_type"));
		assertEquals("g1;carol", gateway.reports().get(0).get("xuid"));
		assertEquals("myiwi", gateway.reports().get(0).get("uid"));

		click(picker, "Block contact");
		// Blocking a member who was no buddy creates a buddy entry for carol under the IWI
		// account, with privacy 0.
		assertTrue(until(() -> gateway.buddies("myiwi", "valdalia").containsKey("carol")));
		assertEquals(0, gateway.buddies("myiwi", "valdalia").get("carol").get("privacy"));
	}

	/** The add button on a group member's profile asks that account, not the member's place in the group. */
	@Test
	public void addGroupMember() throws Exception {
		FriendInfoActivity profile = carolInGroup();
		profile.findViewById(R.id.add_contact).performClick();
		// The request goes to carol herself: buddy_name is carol, not the group-scoped g1;carol
		// that reports use.
		assertTrue(until(() -> gateway.buddyRequests("carol", "valdalia").contains("myiwi")));
		assertEquals("carol", gateway.received("buddy_add").get(0).get("buddy_name"));
	}

	/** carol's profile, opened from the members of a group she shares with the IWI account "myiwi". */
	private FriendInfoActivity carolInGroup() throws Exception {
		// signedOn with no buddy names leaves the AIM account without buddies; carol is a separate
		// gateway user, and myiwi is the app's IWI account.
		signedOn(gateway);
		gateway.signOn("carol", "valdalia", "pw");
		AppHost.signOn(Proto.PROTO_IWI, "myiwi", "secret");
		gateway.createGroup("valdalia", "g1", "Team", "myiwi", "carol");
		// Waits until the app counts one member of g1 before the group info is opened, so the
		// member list has a row to click.
		assertTrue(until(() -> IWI.groupChatMembers.getBuddiesCount("g1") == 1));
		// The group info key holds the account, the protocol and the group id followed by a
		// semicolon, the same group-id form that appears in the report's xuid.
		GroupInfo info = Robolectric.buildActivity(GroupInfo.class, new Intent().putExtra("key", "myiwi#valdalia#g1;")).setup().get();
		assertTrue(shows(info, "carol"));
		ListView members = ((StickyListHeadersListView) info.findViewById(R.id.listview)).getWrappedList();
		// Only rows laid out as child views are searched. The adapter position is the first
		// visible position plus the child index; for example, child 2 with first visible 0 is
		// position 2.
		for (int i = 0; i < members.getChildCount(); i++) {
			if (withText(members.getChildAt(i), "carol") != null)
				members.performItemClick(members.getChildAt(i), members.getFirstVisiblePosition() + i, 0);
		}
		FriendInfoActivity profile = next(FriendInfoActivity.class);
		assertTrue(shows(profile, "carol"));
		return profile;
	}

	/**
	 * The first call in a test signs on and makes bob a buddy. Later calls in the same test skip
	 * that, because the account is already online, and only build a new profile from the chat key.
	 */
	private FriendInfoActivity bobsProfile() throws Exception {
		if (!gateway.isOnline(ME, AIM)) {
			signedOn(gateway, "bob");
			gateway.makeBuddies(AIM, ME, "bob");
			assertTrue(until(() -> buddy("bob") != null));
		}
		return Robolectric.buildActivity(FriendInfoActivity.class,
				new Intent().putExtra(FriendInfoActivity.BUDDY_UID_EXTRA, "me#aim#bob")).setup().get();
	}
}
