/*
 * Lets the user register or verify a phone number, and lets a user without an IWI account sign up
 * through an OAuth dialog. onCreate decides once whether an IWI account exists, builds the views
 * for that case and subscribes to account events. Sending a number goes through sendPhone; a
 * "code_sent" reply opens CodeVerificationActivity for a result, and a RESULT_OK from it is passed
 * up before the screen finishes. An OAuth pin goes out as a sign_up command, and its outcome
 * returns through onNewProfileCreated or onSignupError. Every error shown is a key of ERROR_2_MSG,
 * displayed in errorField, so setupViews must run before showError.
 */
package com.valdalia.iwi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.dialogs.OAuthDialog;
import com.valdalia.iwi.managers.IwiAccountListener;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.ProtocolsView;

import fj.F;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerificationActivity extends IWIActivity implements IwiAccountListener, OAuthDialog.OAuthDialogListener {
	private static final String TAG = VerificationActivity.class.getSimpleName();
	/**
	 * Maps the reason keys the gateway or this screen uses to string resources; callers check
	 * containsKey before calling showError, because get returns null for other keys and setText
	 * could not take that as a resource id.
	 */
	public static final Map<String, Integer> ERROR_2_MSG = Collections.unmodifiableMap(
		new HashMap<String, Integer>() {
			{
				put("wrong_format", R.string.wrong_format);
				put("already_used", R.string.already_used);
				put("sms_send_failed", R.string.sms_send_failed);
				put("oauth_failed", R.string.oauth_failed);
			}
		} );
	public static String HAS_ACCOUNT = "show_networks";
	/**
	 * Request code for CodeVerificationActivity; onActivityResult matches it to pass RESULT_OK up.
	 */
	public static int REQUEST_CODE_VERIFY_PHONE = 354;
	/**
	 * Created by each sendPhone call and closed by dismissCarefully when the reply arrives.
	 */
	private ProgressDialog progress;
	private TextView errorField;
	private int showingDialogId = -1;
	/**
	 * Dismisses whichever OAuth dialog is found under either tag; onOAuthResult reads which tag is
	 * present before calling this.
	 */
	private void dismissDialogIfShowing() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("twitter_dialog_tag") != null) {
			((OAuthDialog) fm.findFragmentByTag("twitter_dialog_tag")).dismiss();
		}
		if (fm.findFragmentByTag("linkedin_dialog_tag") != null) {
			((OAuthDialog) fm.findFragmentByTag("linkedin_dialog_tag")).dismiss();
		}
	}
	/**
	 * Packs the pin, the provider and the dispatcher's session id into a sign_up command for the
	 * iwi_account service; the result comes back through the listener methods below.
	 */
	private void doOauthSignup(String pin, String provider) {
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("pin", pin);
		cmd.put("provider", provider);
		cmd.put("ssid", IWI.dispatcher.getSSID());
		IWI.iwiAccount.send("iwi_account", "sign_up", cmd);
	}
	public void onDismiss(DialogInterface dialog) {
	}
	/**
	 * Only acts if the dialog is showing, and ignores exceptions from dismiss, for example when
	 * the window has gone by the time a late reply arrives.
	 */
	void dismissCarefully() {
		if (progress != null && progress.isShowing()) {
			try {
				progress.dismiss();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Returns the line-1 number from TelephonyManager, or null if that call throws; it may also be
	 * null or empty, which setupViews checks before prefilling.
	 */
	public static String getMyPhoneNumber(Context ctx) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) ctx
			.getSystemService(Context.TELEPHONY_SERVICE);
		String myPhoneNumber = null;
		try {
			myPhoneNumber = mTelephonyMgr.getLine1Number();
		} catch (Exception e) {
			IWILOG.w(TAG, e.toString());
		}
		return myPhoneNumber;
	}
	/**
	 * Looks up views, so it must run after setContentView; it also sets errorField, which
	 * showError needs.
	 */
	private void setupViews(boolean hasAccount) {
		errorField = (TextView) findViewById(R.id.verification_error);
		final EditText phoneET = (EditText) findViewById(R.id.phone_number);
		phoneET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit hides an error left from the last attempt.
				showError("");
			}
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
			    int after) {
			}
		});
		phoneET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's action key sends the number; the gateway texts a code to it.
				sendPhone(phoneET.getText().toString().trim());
				// Returning true consumes the action so the keyboard does not also run its default
				// behaviour.
				return true;
			}
		});
		final String myPhoneNumber = getMyPhoneNumber(this);
		if (!TextUtils.isEmpty(myPhoneNumber))
			phoneET.setText(myPhoneNumber);
		// Without an account the intro text and bottom bar are shown, with the sign-in-later and
		// OAuth buttons; with an account they are hidden and only phone entry remains.
		if (!hasAccount) {
			findViewById(R.id.free_text).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			final Button regLaterButton = (Button) findViewById(R.id.register_later);
			regLaterButton.setText(Util.getRString(R.string.sign_in) + " >");
			regLaterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Marks registration as seen, then opens the protocol list when there are no
					// accounts or goes home otherwise; finish keeps Back from returning here.
					IWI.iwiPreferences.setPref("PREF_SEEN_REGISTRATION", true);
					if (IWI.accounts.getNumAccounts() <= 0)
						startActivity(new Intent(VerificationActivity.this, ProtocolsView.class));
					else
						Util.goHome(VerificationActivity.this);
					finish();
				}
			});
			ImageButton twitButton = (ImageButton) findViewById(R.id.reg_twitter);
			twitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showError("");
					final FragmentManager fm = getSupportFragmentManager();
					// The login URL carries the provider, the session id and the pin_signup
					// callback; the dialog tag is what onOAuthResult later uses to tell the
					// providers apart.
					String url = String.format("https://%s/s/oauth/login?service=%s&ssid=%s&callback=%s", "chat.example", "twitter", IWI.dispatcher.getSSID(), "pin_signup");
					OAuthDialog.newInstance(url, "twitter").show(fm, "twitter_dialog_tag");
				}
			});
			ImageButton linkedInButton = (ImageButton) findViewById(R.id.reg_linkedin);
			linkedInButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showError("");
					final FragmentManager fm = getSupportFragmentManager();
					String url = String.format("https://%s/s/oauth/login?service=%s&ssid=%s&callback=%s", "chat.example", "linkedin", IWI.dispatcher.getSSID(), "pin_signup");
					OAuthDialog.newInstance(url, "linkedin").show(fm, "linkedin_dialog_tag");
				}
			});
		} else {
			findViewById(R.id.free_text).setVisibility(View.GONE);
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
	}
	/**
	 * Asks the gateway to text a code to the phone (for the IWI account when there is one). Once
	 * sent, CodeVerificationActivity takes the code; a refusal shows its reason.
	 */
	private void sendPhone(final String phone) {
		showError("");
		// Indeterminate and cancelable, so the user can back out while waiting for the gateway.
		progress = ProgressDialog.show(this, "", getString(R.string.loading_label), true, true);
		F<JSONObject, Void> sent = new F<JSONObject, Void>() {
			public Void f(JSONObject msg) {
				dismissCarefully();
				// The reply's "data" object holds "result" and, on refusal, "reason".
				JSONObject reply = JSONUtil.getJSONObject("data", msg);
				if ("code_sent".equals(JSONUtil.getString("result", reply))) {
					// Records that a code went out before the code-entry screen opens.
					IWI.iwiAccount.setSmsCodeSent(true);
					startActivityForResult(new Intent(VerificationActivity.this, CodeVerificationActivity.class)
							.putExtra("phone", phone), REQUEST_CODE_VERIFY_PHONE);
				} else {
					String reason = JSONUtil.getString("reason", reply);
					// A missing or unknown reason falls back to sms_send_failed, so showError
					// always receives a mapped key.
					showError(ERROR_2_MSG.containsKey(reason) ? reason : "sms_send_failed");
				}
				return null;
			}
		};
		// With an account the number is checked against its uid; otherwise check_phone_code is
		// used. Both pass an empty code and the same callback.
		if (IWI.accounts.hasIwiAccount())
			IWI.iwiAccount.verify_phone_code(IWI.accounts.getIwiAccountUid(), phone, "", sent);
		else
			IWI.iwiAccount.check_phone_code(phone, "", sent);
	}
	private void showError(String error) {
		// An empty key hides the field; any other key must be in ERROR_2_MSG.
		if (TextUtils.isEmpty(error)) {
			errorField.setVisibility(View.GONE);
		} else {
			errorField.setVisibility(View.VISIBLE);
			errorField.setText(ERROR_2_MSG.get(error));
		}
	}
	public static void showToastError(Activity ctx, String error) {
		Util.showToast(ctx, R.string.problems_with, Toast.LENGTH_LONG);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 12345, 1 and REQUEST_CODE_VERIFY_PHONE are handled the same way: RESULT_OK
		// is passed up and the screen finishes. Any other result leaves it open.
		if (requestCode == 12345) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == 1 || requestCode == REQUEST_CODE_VERIFY_PHONE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once, so the layout and title reflect the account state at creation.
		final boolean hasAccount = IWI.accounts.hasIwiAccount();
		setContentView(R.layout.verification_view);
		if (hasAccount) {
			setTitle(R.string.verify_sms);
		}
		setupViews(hasAccount);
		// Needed for onNewProfileCreated and onSignupError; onDestroy unsubscribes.
		IWI.iwiAccount.subscribe(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// A failure here is only logged, so destruction still completes.
			IWI.iwiAccount.unsubscribe(this);
		} catch (RuntimeException e) {
			IWILOG.e(TAG, e.toString());
		}
	}
	@Override
	public void onError(String error, String ssid) {
		IWILOG.i(TAG, "Twitter onError");
	}
	@Override
	public void onOAuthFailed() { }
	/**
	 * The provider is the one whose dialog is open; the page's result carries the pin.
	 */
	@Override
	public void onOAuthResult(JSONObject data) {
		// If the first provider's tag is not found, this yields the second provider, even when
		// neither dialog is present.
		String provider = getSupportFragmentManager().findFragmentByTag("twitter_dialog_tag") != null ? "twitter" : "linkedin";
		dismissDialogIfShowing();
		doOauthSignup(JSONUtil.getString("pin", data), provider);
	}
	/**
	 * The gateway has signed the new IWI account on; as after a verified phone, the screen ends.
	 */
	@Override
	public void onNewProfileCreated(String uid) {
		setResult(RESULT_OK);
		finish();
	}
	@Override
	public void onSignupError(String reason) {
		// Unknown reasons fall back to oauth_failed.
		showError(ERROR_2_MSG.containsKey(reason) ? reason : "oauth_failed");
	}
}
