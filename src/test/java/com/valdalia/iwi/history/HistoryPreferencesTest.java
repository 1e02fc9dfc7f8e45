/*
 * Covers the save-history and delete-history preferences, used from the settings screen opened
 * through Home's drawer and from a pull in the chat. settings() opens that screen and lets it
 * settle, and tap() finds a preference's row in the list adapter and clicks it. Results are
 * checked on the gateway side: the requests it received, whether it keeps history for alice, and
 * the preferences and history it holds for her.
 */
package com.valdalia.iwi.history;

import static com.valdalia.iwi.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.chat.ChatHost;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.views.PreferencesView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** The save-history preference and clearing the history, from the settings screen and the chat. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HistoryPreferencesTest {

	private final Gateway gateway = new Gateway();

	@Before
	public void start() throws Exception {
		gateway.start();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/**
	 * Turned off, the gateway keeps no more messages and a pull in the chat asks nothing but offers
	 * to turn it on; saying yes has the gateway keep them again.
	 */
	@Test
	public void saveHistoryOffStopsKeepingAndThePullOffersToTurnItBackOn() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		Home home = AppHost.home();
		PreferencesView settings = settings(home);
		tap(settings, "saveHistory");
		// Turning the preference off sends both blockHistory and the saved preferences. The test
		// waits for both requests before asserting on either.
		until(() -> !gateway.received("blockHistory").isEmpty() && !gateway.received("user/setPreferences").isEmpty(), "history blocked");
		assertFalse(gateway.keepsHistory("alice", ChatHost.PROTO));
		assertEquals(Boolean.FALSE, gateway.preferencesOf("alice", ChatHost.PROTO).get("saveHistory"));
		bob.say("alice", "not kept");
		until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 1, "bob's message arrives");
		// bob's message still reaches the chat, but the gateway keeps nothing in alice's history.
		assertTrue(gateway.history("alice", ChatHost.PROTO).isEmpty());

		// The settings screen is closed so the chat on Home can be used.
		settings.finish();
		ChatHost.openChat(home, "bob");
		ListView chat = (ListView) home.findViewById(R.id.im_view).findViewById(R.id.listview);
		HistoryHost.pull(chat);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.enable_history), org.robolectric.Shadows.shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !gateway.received("allowHistory").isEmpty(), "history allowed");
		// With history off, the pull shows the enable_history offer without a getRecent request,
		// and accepting the offer sends allowHistory.
		assertTrue(gateway.received("homepage/getRecent").isEmpty());
		assertTrue(gateway.keepsHistory("alice", ChatHost.PROTO));
	}

	/** Delete history, confirmed, has the gateway forget the online accounts' messages. */
	@Test
	public void deleteHistoryFromSettingsClearsTheOnlineAccountsHistory() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		bob.say("alice", "pizza?");
		// Waits until the gateway has kept the message, so the clear has something to remove.
		until(() -> gateway.history("alice", ChatHost.PROTO).size() == 1, "kept");

		PreferencesView settings = settings(AppHost.home());
		tap(settings, "deleteChatHistory");
		// Delete asks for confirmation, and the positive button gives it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !gateway.received("clearHistory").isEmpty(), "clear history sent");
		// The clearHistory request lists the accounts to clear as maps, and the uid of the first
		// one must name alice.
		List<?> accounts = (List<?>) gateway.received("clearHistory").get(0).get("accounts");
		assertEquals("alice", ((Map<?, ?>) accounts.get(0)).get("uid"));
		assertTrue(gateway.history("alice", ChatHost.PROTO).isEmpty());
	}

	private static PreferencesView settings(Home home) throws Exception {
		home.findViewById(R.id.home_drawer_settings).performClick();
		PreferencesView settings = AppHost.next(PreferencesView.class);
		// Lets the preference list fill, so tap() can find its rows.
		AppHost.idle();
		return settings;
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Compared by identity: a row matches only when the adapter item is the very
			// Preference found under this key.
			if (rows.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				return;
			}
		}
		// A key with no row fails the test at once instead of quietly clicking nothing.
		throw new AssertionError("no preference " + key);
	}
}
