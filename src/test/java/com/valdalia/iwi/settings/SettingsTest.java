/*
 * Drives the Settings screen against run.gateway after "ann" signs on in start. It checks that
 * checkbox rows are synced both ways and that preferences stored on the gateway are applied at
 * sign-on without being sent back. It also checks that footer buttons and rows start the expected
 * intents, that the confirm dialogs clear history and accounts, and that a ringtone pick is
 * stored. The settings helper reaches the screen as a user does, from Home's drawer, and idles so
 * its preference rows exist before clickPreference scans them.
 */
package com.valdalia.iwi.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.SleepModeActivity;
import com.valdalia.iwi.views.PreferencesView;
import com.valdalia.iwi.views.SelectRingtoneView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {
	private Run run;

	@Before
	public void start() throws Exception {
		// Each test signs on again, because Run resets the app's shared state.
		run = new Run();
		run.signOn("ann", "pw");
	}

	@After
	public void stop() {
		run.stop();
	}

	private PreferencesView settings() {
		Home home = run.home();
		home.findViewById(R.id.home_drawer_settings).performClick();
		PreferencesView settings = AppHost.next(PreferencesView.class);
		// Lets the PreferencesView finish building its list; without this clickPreference can find
		// no rows.
		AppHost.idle();
		return settings;
	}

	/** J16: a privacy box turned off and on again in Settings is synced to the stand-in both times. */
	@Test
	public void privacyBoxSyncedFromSettings() throws Exception {
		PreferencesView settings = settings();
		// Each click toggles the box; the first turns it off, as the next check shows.
		Run.clickPreference(settings, "allowNonBuddies");
		// Waits until the gateway holds false for ann's jabber account.
		assertTrue(AppHost.idleUntil(() -> Boolean.FALSE.equals(run.gateway.preferencesOf("ann", "jabber").get("allowNonBuddies")), 5000));
		// The local copy changes too.
		assertFalse(IWI.iwiPreferences.getBool("allowNonBuddies"));
		Run.clickPreference(settings, "allowNonBuddies");
		assertTrue(AppHost.idleUntil(() -> Boolean.TRUE.equals(run.gateway.preferencesOf("ann", "jabber").get("allowNonBuddies")), 5000));
	}

	/** Values stored on the stand-in are applied at sign-on, and not sent back; history kept here stays kept. */
	@Test
	public void preferencesReadBackAtSignOn() throws Exception {
		// Bob must exist on the gateway before the app signs him on.
		run.gateway.addUser("bob", "jabber", "pw");
		run.gateway.setPreference("bob", "jabber", "showPrimitiveToNonContacts", false);
		run.gateway.setPreference("bob", "jabber", "iwiStatus", false);
		run.gateway.setPreference("bob", "jabber", "saveHistory", false);
		run.signOn("bob", "pw");
		// iwiStatus read with default true; waiting for false shows the stored value has arrived.
		assertTrue(AppHost.idleUntil(() -> !IWI.iwiPreferences.getBool("iwiStatus", true), 5000));
		assertFalse(IWI.iwiPreferences.getBool("showPrimitiveToNonContacts", true));
		// saveHistory stays on here even though the gateway holds false for it.
		assertTrue(IWI.iwiPreferences.getSaveHistory());
		AppHost.idle();
		// Idling first lets any echo go out; zero setPreferences requests means applied values
		// were not sent back.
		assertEquals(0, run.gateway.received("user/setPreferences").size());
	}

	/** The footer buttons and the rows that lead elsewhere start what they name. */
	@Test
	public void buttonsAndRowsStartWhatTheyName() throws Exception {
		PreferencesView settings = settings();
		settings.findViewById(R.id.feedback_button).performClick();
		Intent feedback = run.chosen();
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertArrayEquals(new String[] {"feedback@app.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
		settings.findViewById(R.id.rate_button).performClick();
		// Rate opens the app's market page through a chooser.
		assertEquals(Uri.parse("market://details?id=com.valdalia.iwi"), run.chosen().getData());
		settings.findViewById(R.id.share_button).performClick();
		assertEquals("text/plain", run.chosen().getType());
		Run.clickPreference(settings, "about");
		// About starts its page directly, with no chooser.
		assertEquals(Uri.parse("https://www.app.example/about"), shadowOf(run.app).getNextStartedActivity().getData());
		Run.clickPreference(settings, "sleepMode");
		assertEquals(SleepModeActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		// Sound is clicked before the ringtone row; only the activity started by the ringtone row
		// is checked.
		Run.clickPreference(settings, "sound");
		Run.clickPreference(settings, "ringtone");
		assertEquals(SelectRingtoneView.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Delete history clears it on the stand-in; reset accounts signs all off, deletes them and goes home. */
	@Test
	public void deleteHistoryAndResetAccounts() throws Exception {
		PreferencesView settings = settings();
		Run.clickPreference(settings, "deleteChatHistory");
		// Each destructive row asks first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> run.gateway.received("clearHistory").size() == 1, 5000));
		// The request names each signed-on account by uid and protocol.
		assertEquals("[{uid=ann, proto=jabber}]", String.valueOf(run.gateway.received("clearHistory").get(0).get("accounts")));

		Run.clickPreference(settings, "clearAccounts");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Reset must sign the account off on the gateway as well as delete it locally.
		assertTrue(AppHost.idleUntil(() -> !run.gateway.isOnline("ann", "jabber"), 5000));
		assertEquals(0, IWI.accounts.getNumAccounts());
		assertEquals(Home.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The ringtone picker opens on the current tone; a pick is stored, a cancel keeps it; both finish. */
	@Test
	public void ringtonePickStored() throws Exception {
		Uri before = IWI.iwiPreferences.getRingtone();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Cancel runs first so that before is still the stored tone when the second picker's
		// existing-tone extra is checked; if OK ran first, that check would need the new tone.
		for (boolean ok : new boolean[] {false, true}) {
			// Setting up SelectRingtoneView starts the system picker at once.
			SelectRingtoneView view = Robolectric.buildActivity(SelectRingtoneView.class).setup().get();
			Intent picker = shadowOf(run.app).getNextStartedActivity();
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
			assertEquals(before, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
			// The result carries a tone even on cancel, so the test shows a cancelled pick is
			// ignored.
			shadowOf(view).receiveResult(picker, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
			assertTrue(view.isFinishing());
			assertEquals(ok ? tone : before, IWI.iwiPreferences.getRingtone());
		}
	}
}
