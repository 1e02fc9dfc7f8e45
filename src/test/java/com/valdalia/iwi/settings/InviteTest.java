/*
 * Drives the invite screens under Robolectric, reading contacts from the PhoneContacts provider
 * and checking the order of the contact list, search filtering, and the mail, SMS and share
 * intents the app starts. Each test gets a fresh Run and five seeded contact rows in start, and
 * stops the Run's gateway in stop. The inviter helper clicks an invite-method button and follows
 * the Inviter screen that opens. It then waits for that screen's list to fill, so later asserts
 * never read a list that is still loading. Results are read back from the intents Robolectric
 * records as started by the app.
 */
package com.valdalia.iwi.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.IWIInviter;
import com.valdalia.iwi.activities.Inviter;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InviteTest {
	/**
	 * A new Run per test: the app, its gateway and the shared static state Run resets.
	 */
	private Run run;
	/**
	 * Kept so a test can add more contact rows; they must be added before the Inviter loads its
	 * list.
	 */
	private PhoneContacts contacts;

	@Before
	public void start() throws Exception {
		run = new Run();
		// The times_contacted values set the expected order: e-mail rows come john (9), mj (2),
		// zed (0), and phone rows come 5551 (9), 5552 (2).
		contacts = PhoneContacts.install()
				.add("emails", "Mary-Jo Lee", "mj@mail.example", 2)
				.add("emails", "John Smith", "john@mail.example", 9)
				.add("emails", "Zed Ray", "zed@mail.example", 0)
				.add("phones", "John Smith", "5551", 9)
				.add("phones", "Mary-Jo Lee", "5552", 2);
	}

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * Clicks the given method button on the given screen, takes the Inviter it starts, and returns
	 * only once the list has at least one row.
	 */
	private Inviter inviter(IWIInviter from, int button) throws Exception {
		from.findViewById(button).performClick();
		Inviter inviter = AppHost.next(Inviter.class);
		ListView list = (ListView) inviter.findViewById(R.id.contact_list);
		// Fails the test if the contact list stays empty until the 5000 limit of idleUntil.
		assertTrue(AppHost.idleUntil(() -> list.getCount() > 0, 5000));
		return inviter;
	}

	private static String row(ListView list, int position) {
		// Builds a fresh row view (null convertView) and returns its second line, which the tests
		// compare against addresses and numbers.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.second_line)).getText().toString();
	}

	/** J18: from Home's invite row, by e-mail: the phone's addresses, most contacted first; two picked go out in BCC. */
	@Test
	public void emailInviteFromHome() throws Exception {
		run.signOn("ann", "pw");
		// The drawer's invite row starts IWIInviter, which the helper then follows.
		run.home().findViewById(R.id.home_drawer_invite).performClick();
		Inviter inviter = inviter(AppHost.next(IWIInviter.class), R.id.by_email);
		ListView list = (ListView) inviter.findViewById(R.id.contact_list);
		// Only the three e-mail rows are listed; the two phone rows belong to the SMS list.
		assertEquals(3, list.getCount());
		// John's address is first because his count of 9 beats Mary-Jo's 2 and Zed's 0.
		assertEquals("john@mail.example", row(list, 0));
		// Rows 0 and 1 are john and mj, so the BCC array below has them in that order.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		inviter.findViewById(R.id.send_invites).performClick();
		Intent mail = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"john@mail.example", "mj@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
		// With more than one recipient, none go in To.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** The search box matches a name at the start of any word, or an address at its start; one address goes in To. */
	@Test
	public void searchAndSingleAddress() throws Exception {
		Inviter inviter = inviter(inviteScreen(), R.id.by_email);
		ListView list = (ListView) inviter.findViewById(R.id.contact_list);
		((EditText) inviter.findViewById(R.id.search_box)).setText("JO");
		// "JO" matches case-blind at word starts: "John Smith", and "Jo" after the hyphen in
		// "Mary-Jo Lee"; "Zed Ray" has no such word.
		assertTrue(AppHost.idleUntil(() -> list.getCount() == 2, 5000));
		((EditText) inviter.findViewById(R.id.search_box)).setText("zed@");
		// "zed@" is the start of one address only, so one row is left.
		assertTrue(AppHost.idleUntil(() -> list.getCount() == 1, 5000));
		shadowOf(list).performItemClick(0);
		inviter.findViewById(R.id.send_invites).performClick();
		// A single pick goes in EXTRA_EMAIL instead of BCC.
		assertArrayEquals(new String[] {"zed@mail.example"}, shadowOf(run.app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** On a phone set to Turkish, "I" typed in the search box still finds Ivan, and Émile is found by "É". */
	@Test
	public void searchMatchesCaseOnPhonesInOtherLanguages() throws Exception {
		// Both new rows have count 1; with "I" and "É" each search leaves only one row, so their
		// order does not matter.
		contacts.add("emails", "Ivan Petrov", "ivan@mail.example", 1).add("emails", "Émile Zola", "ez@mail.example", 1);
		Locale before = Locale.getDefault();
		// Under a Turkish default locale, default-locale case mapping turns "I" into a dotless
		// "ı", so a search lowercased that way would miss "Ivan".
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			Inviter inviter = inviter(inviteScreen(), R.id.by_email);
			ListView list = (ListView) inviter.findViewById(R.id.contact_list);
			((EditText) inviter.findViewById(R.id.search_box)).setText("I");
			// "Ivan" is the only name with a word starting in I; the "i" inside "Smith" is not at
			// a word start.
			assertTrue(AppHost.idleUntil(() -> list.getCount() == 1 && "ivan@mail.example".equals(row(list, 0)), 5000));
			((EditText) inviter.findViewById(R.id.search_box)).setText("É");
			assertTrue(AppHost.idleUntil(() -> list.getCount() == 1 && "ez@mail.example".equals(row(list, 0)), 5000));
		} finally {
			// The JVM default locale outlives this test, so it is put back even when an assert
			// fails.
			Locale.setDefault(before);
		}
	}

	/** With no mail app on the phone, sending by e-mail says so instead of failing. */
	@Test
	public void emailWithoutAMailApp() throws Exception {
		Inviter inviter = inviter(inviteScreen(), R.id.by_email);
		// Set after the Inviter is open, so only the send below has to resolve to an installed
		// activity, and with none it fails as on a phone without a mail app.
		shadowOf(run.app).checkActivities(true);
		shadowOf((ListView) inviter.findViewById(R.id.contact_list)).performItemClick(0);
		inviter.findViewById(R.id.send_invites).performClick();
		// The screen must catch the failed start and show this toast instead.
		assertEquals("Oops, it looks like you don't have an email app installed.", ShadowToast.getTextOfLatestToast());
	}

	/** By SMS, "all" picks every number, sent joined as "a; b" (at most 20); share goes straight to a share chooser. */
	@Test
	public void smsToAllAndShare() throws Exception {
		// Twenty more numbers with count 0 give 22 rows, more than the 20 a message may carry.
		for (int i = 0; i < 20; i++)
			contacts.add("phones", "Extra " + i, "600" + i, 0);
		IWIInviter start = inviteScreen();
		Inviter inviter = inviter(start, R.id.by_sms);
		// The helper waits only for a non-empty list, so this waits for all 22 rows.
		assertTrue(AppHost.idleUntil(() -> ((ListView) inviter.findViewById(R.id.contact_list)).getCount() == 22, 5000));
		inviter.findViewById(R.id.select_all).performClick();
		inviter.findViewById(R.id.send_invites).performClick();
		Intent sms = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String address = sms.getStringExtra("address");
		// The two counted numbers lead, then the count-0 extras, starting with 6000.
		assertTrue(address, address.startsWith("5551; 5552; 6000; "));
		// All 22 were picked, but only 20 numbers are sent.
		assertEquals(20, address.split("; ").length);

		// Share is on the first screen, not on the Inviter; run.chosen checks that a chooser was
		// started.
		start.findViewById(R.id.share).performClick();
		assertEquals("text/plain", run.chosen().getType());
	}

	/**
	 * Opens the invite screen directly, skipping Home and sign-on.
	 */
	private IWIInviter inviteScreen() {
		return Robolectric.buildActivity(IWIInviter.class).setup().get();
	}
}
