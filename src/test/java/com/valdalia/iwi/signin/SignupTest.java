package com.valdalia.iwi.signin;

import static com.valdalia.iwi.signin.SigninHost.next;
import static com.valdalia.iwi.signin.SigninHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.VerificationActivity;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** J19: sign up with Twitter from the first-run screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignupTest {

	private static final String DORA = "dora@twitter.example";

	private final Gateway gateway = new Gateway();

	@Before
	public void up() throws Exception {
		gateway.start();
		SigninHost.start(gateway);
	}

	@After
	public void down() {
		gateway.stop();
	}

	/** Twitter's page ends at the gateway: the new IWI account is online and Home shows. */
	@Test
	public void twitterSignUpLandsOnHome() throws Exception {
		VerificationActivity verification = signUpWithTwitter();
		waitFor(verification::isFinishing);
		assertTrue(IWI.accounts.hasOnlineIwiAccount());
		assertEquals(DORA, IWI.accounts.getIwiAccountUid());
		AppHost.launcher.pause().stop().restart();
		assertNotNull(next(Home.class).getIwiBar());
	}

	/** The same Twitter user signed up already (on another device): the screen shows the error. */
	@Test
	public void secondSignUpShowsError() throws Exception {
		Session other = gateway.signOn("erin", "jabber", "pw");
		gateway.oauthResult(other.sessid(), DORA, "Dora");
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("pin", ((Map<?, ?>) other.events("iwi_account").get(0).get("edata")).get("pin"));
		cmd.put("provider", "twitter");
		other.command("sign_up", cmd);
		VerificationActivity verification = signUpWithTwitter();
		TextView error = (TextView) verification.findViewById(R.id.verification_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Sign-in with this network failed", error.getText().toString());
		assertNull(verification.getSupportFragmentManager().findFragmentByTag("twitter_dialog_tag"));
		assertFalse(verification.isFinishing() || IWI.accounts.hasIwiAccount());
	}

	/** The launcher's first-run screen, Twitter tapped, its page ended by the gateway. */
	private VerificationActivity signUpWithTwitter() throws Exception {
		VerificationActivity verification = (VerificationActivity) AppHost.launch();
		verification.findViewById(R.id.reg_twitter).performClick();
		AppHost.idle();
		assertNotNull(verification.getSupportFragmentManager().findFragmentByTag("twitter_dialog_tag"));
		gateway.oauthResult(IWI.dispatcher.getSSID(), DORA, "Dora");
		return verification;
	}
}
