/*
 * Tests adding a contact by id and answering incoming buddy requests. Each test first calls
 * ContactsHost.signedOn, which starts the Gateway, points the app at it, signs the named others on
 * and then signs "me" in through the app. Robolectric does not run activities started for a
 * result, so tests build the next one with AppHost.next, or hand AddBuddyView a result directly
 * through receiveResult. Checks read the gateway's recorded commands, buddy lists and requests,
 * and the app's buddy list. ask makes another user's session send "buddy_add" to me, and answer
 * taps the newest request row and then one of its dialog's buttons.
 */
package com.valdalia.iwi.contacts;

import static com.valdalia.iwi.AppHost.next;
import static com.valdalia.iwi.contacts.ContactsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.AccountPick;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.Searchable;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.views.AddBuddyView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J10: add a contact by id from Home's More popup; answer buddy requests (add, deny, block). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AddContactTest {

	/**
	 * Not started here. signedOn starts it in each test, and stop() shuts it down afterwards.
	 */
	private final Gateway gateway = new Gateway();

	@After
	public void stop() {
		gateway.stop();
	}

	/** Home, More, Add contact, the one account picked by itself, an id typed: the request is out and the buddy listed. */
	@Test
	public void addContactFromMorePopup() throws Exception {
		signedOn(gateway, "bob");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Opens Home's More popup, whose row is then picked by its label.
		home.findViewById(R.id.more).performClick();
		clickPopupRow("Add contact");
		AddBuddyView add = next(AddBuddyView.class);
		// With a single account the picker finishes by itself with that account as its result.
		AccountPick pick = next(AccountPick.class);
		assertTrue(pick.isFinishing());
		// Hands the picker's result back to AddBuddyView as the answer to the request it started.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		((EditText) add.findViewById(R.id.buddy_uid)).setText(" Bob ");
		add.findViewById(R.id.save_button).performClick();
		assertTrue(add.isFinishing());
		// The gateway must show exactly one pending request to bob, from me.
		assertTrue(until(() -> "[me]".equals(gateway.buddyRequests("bob", AIM).toString())));
		// Until bob answers, he is listed in the "Pending" group.
		assertTrue(until(() -> buddy("bob") != null && buddy("bob").getBlistName().equals("Pending")));
	}

	/** A blank id only asks for one; the picker with no addable account, or cancelled, closes the screen. */
	@Test
	public void addBuddyViewNeedsAnIdAndAnAccount() throws Exception {
		signedOn(gateway);
		AddBuddyView add = Robolectric.buildActivity(AddBuddyView.class).setup().get();
		Intent pickIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		// The account is handed over directly, without building AccountPick.
		shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().putExtra("uid", ME).putExtra("proto", AIM));
		((EditText) add.findViewById(R.id.buddy_uid)).setText("   ");
		add.findViewById(R.id.save_button).performClick();
		assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		AddBuddyView none = Robolectric.buildActivity(AddBuddyView.class).setup().get();
		// RESULT_CODE_FAILED (no addable account) and RESULT_CANCELED both finish the screen
		// without a request.
		shadowOf(none).receiveResult(pickIntent, AccountPick.RESULT_CODE_FAILED, null);
		assertTrue(none.isFinishing());
		AddBuddyView cancelled = Robolectric.buildActivity(AddBuddyView.class).setup().get();
		shadowOf(cancelled).receiveResult(pickIntent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		AppHost.idle();
		// None of the three screens sent a buddy_add.
		assertTrue(gateway.received("buddy_add").isEmpty());
	}

	/** With two accounts the picker lists them; picking the IWI one hands over to the search of the directory only, and shows no form. */
	@Test
	public void iwiAccountHandsOverToDirectorySearch() throws Exception {
		signedOn(gateway, "bobcat");
		// bobcat becomes a buddy of mine on AIM. bobby exists only as an IWI user and is not a
		// buddy.
		gateway.makeBuddies(AIM, ME, "bobcat");
		gateway.addUser("bobby", Proto.PROTO_IWI.toString(), "pw");
		AppHost.signOn(Proto.PROTO_IWI, "myiwi", "secret");
		assertTrue(until(() -> buddy("bobcat") != null));
		AddBuddyView add = Robolectric.buildActivity(AddBuddyView.class).setup().get();
		AccountPick pick = next(AccountPick.class);
		ListView accounts = (ListView) pick.findViewById(R.id.listview);
		// Clicks whichever listed account is the IWI one, whatever position it has.
		for (int i = 0; i < accounts.getCount(); i++) {
			if (((com.valdalia.iwi.data.Account) accounts.getItemAtPosition(i)).proto.isIwi())
				accounts.performItemClick(null, i, i);
		}
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertTrue(add.isFinishing());
		// No form is inflated, so the id field is absent.
		assertNull(add.findViewById(R.id.buddy_uid));
		Intent search = shadowOf(add).getNextStartedActivity();
		assertEquals(Searchable.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getBooleanExtra(Searchable.SHOW_ONLY_DIR_SEARCH, false));
		Searchable dir = Robolectric.buildActivity(Searchable.class, search).setup().get();
		((EditText) dir.findViewById(R.id.search_box)).setText("bob");
		// "bob" matches bobby in the directory. bobcat, though a buddy, must not show, since only
		// the directory is searched.
		assertTrue(shows(dir, "bobby", "bobcat"));
	}

	/** A request from bob shows in Home's drawer; Add in its dialog makes him a buddy on both sides. */
	@Test
	public void buddyRequestAcceptedFromNotificationCenter() throws Exception {
		signedOn(gateway, "bob");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		LinearLayout requests = (LinearLayout) home.findViewById(R.id.home_buddy_requests);
		// One child is there before any request arrives, so each request adds one more.
		assertEquals(1, requests.getChildCount());
		ask("bob");
		assertTrue(until(() -> requests.getChildCount() == 2));
		// BUTTON_POSITIVE is Add.
		answer(requests, DialogInterface.BUTTON_POSITIVE);
		AppHost.idle();
		assertEquals(1, requests.getChildCount());
		assertTrue(until(() -> buddy("bob") != null && buddy("bob").getBlistName().equals("Buddies")));
		Map<String, Object> bob = gateway.buddies(ME, AIM).get("bob");
		// Accepted: bob is in my gateway list with privacy 1, and neither side is still pending.
		assertEquals(1, bob.get("privacy"));
		assertNull(bob.get("pending"));
		assertNull(gateway.buddies("bob", AIM).get(ME).get("pending"));
	}

	/** Deny and block send different answers: a denied asker is just dropped, a blocked one is blocked. */
	@Test
	public void denyAndBlockAreTold() throws Exception {
		signedOn(gateway, "carol", "dave");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		LinearLayout requests = (LinearLayout) home.findViewById(R.id.home_buddy_requests);
		ask("carol");
		assertTrue(until(() -> requests.getChildCount() == 2));
		// BUTTON_NEGATIVE denies carol. BUTTON_NEUTRAL below blocks dave.
		answer(requests, DialogInterface.BUTTON_NEGATIVE);
		ask("dave");
		assertTrue(until(() -> requests.getChildCount() == 2));
		answer(requests, DialogInterface.BUTTON_NEUTRAL);
		// Each answer sends a buddy_request command, so two are expected.
		assertTrue(until(() -> gateway.received("buddy_request").size() == 2));
		assertTrue(gateway.buddyRequests(ME, AIM).isEmpty());
		// Denied carol is dropped from my list, while blocked dave stays with privacy 0, against 1
		// for an accepted buddy.
		assertNull(gateway.buddies(ME, AIM).get("carol"));
		assertEquals(0, gateway.buddies(ME, AIM).get("dave").get("privacy"));
		// Both requests are also gone from the app's own list.
		assertTrue(IWI.buddyList.getBuddyRequests().isEmpty());
	}

	private void ask(String from) {
		Map<String, Object> d = new java.util.HashMap<String, Object>();
		d.put("uid", from);
		d.put("proto", AIM);
		d.put("buddy_name", ME);
		// Sent from the asker's own session, so it reaches me as a request from them.
		gateway.sessionOf(from, AIM).command("buddy_add", d);
	}

	/** Clicks the newest request row, then the dialog's button. */
	private static void answer(LinearLayout requests, int button) {
		// New requests are appended, so the last child is the newest one.
		requests.getChildAt(requests.getChildCount() - 1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
	}
}
