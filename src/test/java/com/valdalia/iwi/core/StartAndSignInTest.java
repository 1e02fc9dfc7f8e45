/*
 * Checks which screen the launcher opens and how accounts sign in, against a local Gateway started
 * before and stopped after each test. The tests walk from screen to screen with AppHost.launch()
 * and AppHost.next(), and they wait on conditions with idleUntil, which lets the app run up to a
 * time limit. The cases covered are the first-run screen, adding an account through the protocol
 * grid and the sign-in form, the accounts screen shown on a later first run, and what refused or
 * failed sign-ons do to the account.
 */
package com.valdalia.iwi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.AccountsWrapper;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.activities.VerificationActivity;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.views.ProtocolsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** J1 (start, connect, LOGIN; first-run screen or Home) and J2 (add an account; a wrong password). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartAndSignInTest {

	private Gateway gateway;

	@Before
	public void start() throws Exception {
		gateway = new Gateway();
		gateway.start();
		AppHost.start(gateway.socketUrl(), gateway.httpBase());
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void launcherConnectsAndShowsFirstRunThenHome() throws Exception {
		assertTrue(AppHost.launch() instanceof VerificationActivity);
		assertTrue(AppHost.idleUntil(() -> IWI.dispatcher.getSSID() != null, 5000));
		// The session id set by the dispatcher must name a session the gateway holds, which shows
		// that the connect reached it.
		assertNotNull(gateway.session(IWI.dispatcher.getSSID()));

		// Once an account has signed on, launching again goes to Home instead of the first-run
		// screen.
		AppHost.signOn(Proto.PROTO_YAHOO, "alice", "secret");
		Activity home = AppHost.launch();
		assertTrue(String.valueOf(home), home instanceof Home);
		assertTrue(((Home) home).getIwiBar() != null);
	}

	@Test
	public void addAccountFromFirstRun() throws Exception {
		Activity first = AppHost.launch();
		// register_later leads straight to the protocol grid.
		first.findViewById(R.id.register_later).performClick();
		ProtocolsView protocols = (ProtocolsView) AppHost.next();
		GridView grid = (GridView) protocols.findViewById(R.id.protocols);
		int yahoo = Proto.PROTO_YAHOO.getIndex();
		// The protocol's Proto index serves as both grid position and id. The row view is taken
		// from the adapter because the grid has not been laid out.
		grid.performItemClick(grid.getAdapter().getView(yahoo, null, grid), yahoo, yahoo);
		SigninActivity signin = (SigninActivity) AppHost.next();
		((EditText) signin.findViewById(R.id.username)).setText("Alice@yahoo.com");
		((EditText) signin.findViewById(R.id.password)).setText("secret");
		signin.findViewById(R.id.signin_button).performClick();

		Account account = IWI.accounts.getAccount("alice", Proto.PROTO_YAHOO);
		assertTrue(AppHost.idleUntil(() -> account.isOnline(), 5000));
		assertTrue(gateway.isOnline("alice", "yahoo"));
		// Success finishes the sign-in form with RESULT_OK, and the protocol grid beneath it
		// finishes too.
		assertTrue(signin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		assertTrue(protocols.isFinishing());
		// Back on the launcher's Home, which shows itself anew with the account in.
		AppHost.launcher.pause().stop().restart();
		// When it restarts after the sign-in, the launcher finishes itself and Home is started in
		// its place.
		assertTrue(AppHost.launcher.get().isFinishing());
		Activity home = AppHost.next();
		assertTrue(String.valueOf(home), home instanceof Home && ((Home) home).getIwiBar() != null);
	}

	@Test
	public void backingOutOfTheFirstRunLeavesNoHome() throws Exception {
		AppHost.launch().onBackPressed();
		AppHost.launcher.pause().stop().restart();
		// After backing out of the first-run screen, the restarted launcher finishes without
		// starting another activity, so next() gives null.
		assertTrue(AppHost.launcher.get().isFinishing());
		assertNull(AppHost.next());
	}

	@Test
	public void secondFirstRunOffersTheAccountsScreenAndGoesHomeAfterASignOn() throws Exception {
		// With registration marked as seen, the launcher opens the accounts screen instead of the
		// first-run screen, and that screen's close button is hidden.
		IWI.iwiPreferences.setPref(IwiPreferences.PREF_SEEN_REGISTRATION, true);
		Activity accounts = AppHost.launch();
		assertTrue(accounts instanceof AccountsWrapper);
		assertEquals(View.GONE, accounts.findViewById(R.id.close_button).getVisibility());
		accounts.findViewById(R.id.add_new_account).performClick();
		assertTrue(AppHost.next() instanceof ProtocolsView);

		// A sign-on while the accounts screen is open finishes that screen and starts Home.
		AppHost.signOn(Proto.PROTO_AIM, "alice", "secret");
		assertTrue(accounts.isFinishing());
		Intent home = shadowOf(accounts).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void refusedSignInsAreReported() throws Exception {
		SigninActivity signin = AppHost.signOn(Proto.PROTO_YAHOO, "bob", "");
		// An empty password is caught on the form: the password field gets an animation and no
		// newaccount request reaches the gateway.
		signin.findViewById(R.id.signin_button).performClick();
		assertNotNull(signin.findViewById(R.id.password).getAnimation());
		assertTrue(gateway.received("newaccount").isEmpty());

		// bob now exists with the password "right", so "wrong" is refused. The account goes back
		// to OFFLINE, a wrong_credentials toast shows, the password field is emptied and the form
		// stays open.
		gateway.addUser("bob", "yahoo", "right");
		((EditText) signin.findViewById(R.id.password)).setText("wrong");
		signin.findViewById(R.id.signin_button).performClick();
		Account bob = IWI.accounts.getAccount("bob", Proto.PROTO_YAHOO);
		assertTrue(AppHost.idleUntil(() -> bob.getState() == Account.State.OFFLINE, 5000));
		assertEquals(signin.getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) signin.findViewById(R.id.password)).getText().toString());
		assertFalse(signin.isFinishing());
		assertFalse(gateway.isOnline("bob", "yahoo"));
	}

	@Test
	public void theReasonOfAFailedSignOnDecidesWhetherTheAccountStays() throws Exception {
		// The failure reason decides the outcome: "connect" keeps alice's account, offline, while
		// "deleted" removes bob's account, so getAccount returns null for him.
		gateway.setSignOnFailure("alice", "yahoo", "connect");
		gateway.setSignOnFailure("bob", "yahoo", "deleted");
		AppHost.signOn(Proto.PROTO_YAHOO, "alice", "secret");
		AppHost.signOn(Proto.PROTO_YAHOO, "bob", "secret");
		assertEquals(Account.State.OFFLINE, IWI.accounts.getAccount("alice", Proto.PROTO_YAHOO).getState());
		assertNull(IWI.accounts.getAccount("bob", Proto.PROTO_YAHOO));
	}
}
