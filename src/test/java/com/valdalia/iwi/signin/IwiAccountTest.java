package com.valdalia.iwi.signin;

import static com.valdalia.iwi.AppHost.next;
import static com.valdalia.iwi.signin.SigninHost.returnResult;
import static com.valdalia.iwi.signin.SigninHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.CodeVerificationActivity;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.activities.VerificationActivity;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

import fj.F;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the IWI account: register and verify a phone, sign up with Twitter, change and reset the password, invites. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IwiAccountTest {

	private static final String PHONE = "+15550100";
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

	/** Registers "alice" (first IWI sign-on), sends her phone, asks the code again and types the one texted. */
	@Test
	public void registerAndVerifyPhone() throws Exception {
		AppHost.signOn(Proto.PROTO_IWI, "alice", "pw");
		waitFor(() -> IWI.accounts.hasOnlineIwiAccount());
		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class).setup().get();
		assertEquals("Verify your phone number", verification.getTitle());
		CodeVerificationActivity code = sendPhone(verification, PHONE);
		code.findViewById(R.id.resend_code_button).performClick();
		waitFor(() -> gateway.received("resend_verification_code").size() == 1);
		type(code, R.id.verification_code, gateway.issuedCode(PHONE));
		code.findViewById(R.id.verify_code_button).performClick();
		waitFor(code::isFinishing);
		assertTrue(gateway.isVerified("alice"));
		assertTrue(IWI.profile.isVerified());
		returnResult(code, verification);
		assertTrue(verification.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
	}

	/** First run, no account: a malformed number and a wrong code are refused; the right code is kept as verified. */
	@Test
	public void firstRunRefusesBadNumberAndWrongCode() throws Exception {
		VerificationActivity verification = (VerificationActivity) AppHost.launch();
		type(verification, R.id.phone_number, "12ab");
		((TextView) verification.findViewById(R.id.phone_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		TextView error = (TextView) verification.findViewById(R.id.verification_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("The phone number format is wrong", error.getText().toString());
		assertNull(shadowOf(IWI.getInstance()).peekNextStartedActivity());

		CodeVerificationActivity code = sendPhone(verification, PHONE);
		assertEquals(View.GONE, code.findViewById(R.id.resend_code_button).getVisibility());
		String issued = gateway.issuedCode(PHONE);
		type(code, R.id.verification_code, issued.equals("000000") ? "111111" : "000000");
		code.findViewById(R.id.verify_code_button).performClick();
		waitFor(() -> code.findViewById(R.id.code_verification_error).getVisibility() == View.VISIBLE);
		assertFalse(code.isFinishing());
		type(code, R.id.verification_code, issued);
		code.findViewById(R.id.verify_code_button).performClick();
		waitFor(code::isFinishing);
		assertTrue(IWI.iwiAccount.isSmsVerified());
		assertEquals(issued, IWI.iwiAccount.getVerificationCode());
		assertTrue(gateway.received("verify_phone_code").isEmpty());
	}

	/** A wrong current password is reported and changes nothing; the right one changes it. */
	@Test
	public void changePassword() throws Exception {
		AppHost.signOn(Proto.PROTO_IWI, "alice", "pw");
		waitFor(() -> IWI.accounts.hasOnlineIwiAccount());
		final List<String> replies = new ArrayList<String>();
		F<String, Void> callback = new F<String, Void>() {
			public Void f(String reason) {
				replies.add(String.valueOf(reason));
				return null;
			}
		};
		IWI.iwiAccount.changePassword("nope", "pw2", callback);
		waitFor(() -> replies.size() == 1);
		assertEquals("wrong_password", replies.get(0));
		assertEquals("pw", gateway.passwordOf("alice", "valdalia"));
		IWI.iwiAccount.changePassword("pw", "pw2", callback);
		waitFor(() -> replies.size() == 2);
		assertEquals("null", replies.get(1));
		assertEquals("pw2", gateway.passwordOf("alice", "valdalia"));
	}

	/** The IWI form offers "forgot password": an invalid e-mail keeps the dialog, a valid one asks for the reset. */
	@Test
	public void resetPasswordFromSigninForm() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class,
				new Intent(IWI.getInstance(), SigninActivity.class).putExtra("proto", "valdalia")).setup().get();
		View forgot = signin.findViewById(R.id.forgot_pass_button);
		assertEquals(View.VISIBLE, forgot.getVisibility());
		assertEquals(View.VISIBLE, signin.findViewById(R.id.register_button).getVisibility());
		forgot.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText email = (EditText) shadowOf(dialog).getView();
		email.setText("alice-at-mail");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		email.setText("alice@mail.example");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		waitFor(() -> gateway.passwordResets().containsKey("alice@mail.example"));
		assertEquals(1, gateway.passwordResets().size());
	}

	/** Invites name the IWI account: with none nothing goes out; with it the e-mails and a generated invite do. */
	@Test
	public void invitesNeedTheIwiAccount() throws Exception {
		AppHost.signOn(Proto.PROTO_XMPP, "carol", "pw");
		waitFor(() -> gateway.isOnline("carol", "jabber"));
		IWI.iwiAccount.sendInvites(new String[] {"dan@mail.example"});
		AppHost.signOn(Proto.PROTO_IWI, "alice", "pw");
		waitFor(() -> IWI.accounts.hasOnlineIwiAccount());
		IWI.iwiAccount.sendInvites(new String[] {"erin@mail.example"});
		IWI.iwiAccount.generateInvite(IWI.accounts.getIwiAccountUid());
		waitFor(() -> gateway.invites().size() == 2);
		assertEquals(1, gateway.received("send_many_invites").size());
		assertTrue(gateway.invites().get(0).get("emails").toString().contains("erin@mail.example"));
		assertEquals("alice", gateway.invites().get(1).get("uid"));
		assertNotEquals(null, gateway.invites().get(1).get("invite"));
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

	private static CodeVerificationActivity sendPhone(VerificationActivity verification, String phone) throws Exception {
		type(verification, R.id.phone_number, phone);
		((TextView) verification.findViewById(R.id.phone_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> shadowOf(IWI.getInstance()).peekNextStartedActivity() != null);
		return next(CodeVerificationActivity.class);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
