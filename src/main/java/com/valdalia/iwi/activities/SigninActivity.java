/*
 * Presents the sign-in form for the protocol named by the "proto" intent extra, shapes its fields
 * in setupProto, and passes credentials to IWI.accounts.performSignOn. Two protocols skip the
 * form: the GTALK one opens GTalkOAuth for a result, and VKontakte authorizes through the VK SDK,
 * whose listener signs on with the token's user id and access token. While signingOn is true a
 * progress dialog shows and a 30-second deadline runs. The AccountsListener callbacks, onPause or
 * the deadline end that state. A Steam Guard username kept in preferences between an invalid-token
 * callback and a later sign-on makes the token field reappear.
 */
package com.valdalia.iwi.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.managers.AccountsListener;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.util.VKUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SigninActivity extends IWIActivity implements AccountsListener {

	public static final int REQ_GTALK_OAUTH = 1;
	/**
	 * Delay in milliseconds for the deadline posted in showProgressDialog; when it fires,
	 * cancelDialog(true) shows the too-long toast if the sign-on is still pending.
	 */
	private static final long SIGN_ON_DEADLINE = 30000L;// 30s
	private static final String TAG = SigninActivity.class.getSimpleName();
	/**
	 * The same scope is requested in setupProto and again when a token expires.
	 */
	private static final String[] sMyScope = new String[] {
			"friends", "photos", "audio", "video",
			"docs", "status", "messages", "offline" };
	private TextView accountIwiOnlineText;
	private TextView forgotPassButton;
	private EditText passwordText;
	private ProgressDialog pd;
	private Proto proto;
	private Button registerButton;
	/**
	 * Copied from proto in onCreate and updated when GTALK is swapped for PROTO_GTALKC, so
	 * onSignedOn compares against the protocol actually signed on.
	 */
	private Proto requestedProto;
	private Button signOnButton;
	private EditText steamAuthTokenText;
	private EditText usernameText;
	private final Handler handler = new Handler();
	/**
	 * Set from performSignOn's result and cleared by the callbacks, onPause or the deadline; it
	 * decides whether cancelDialog(true) shows the too-long toast.
	 */
	private boolean signingOn = false;
	/**
	 * Registered with VKSdk.initialize in onCreate; both token paths end in performSignOn.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}
		
		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			IWILOG.e("rece new u", "expr");
			// Re-requests authorization with the same scope; the new token then arrives through
			// onReceiveNewToken.
			VKSdk.authorize(sMyScope);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			IWILOG.e("rece new u", "acce");
			new AlertDialog.Builder(VKUIHelper.getTopActivity())
					.setMessage(authorizationError.toString()).show();
		}

		@Override
		public void onReceiveNewToken(final VKAccessToken newToken) {
			// The users request serves only as a check: on completion the token from this callback
			// is used, not the response, and an error only logs, so no sign-on or dialog starts.
			VKRequest request = VKApi.users().get();
			request.executeWithListener(new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
					IWILOG.e("vk", "completer");
					performSignOn(newToken.userId, newToken.accessToken, null);
				}

				@Override
				public void onError(VKError error) {
					IWILOG.e("vk", "error");
				}

				@Override
				public void attemptFailed(VKRequest request,
						int attemptNumber, int totalAttempts) {
					IWILOG.e("vk", "failed");
				}
			});
		}
		
		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			performSignOn(token.userId, token.accessToken, null);
		}
	};

	/**
	 * Dismisses the dialog if it is showing. With forCrapClients true and a sign-on still pending,
	 * it also shows the toast, logs the stat and clears signingOn. Callers that clear signingOn
	 * first, such as onPause, get only the dismissal.
	 */
	private void cancelDialog(boolean forCrapClients) {
		try {
			if (pd != null && pd.isShowing()) {
				pd.cancel();
			}
		} catch (Exception e) {
		}
		if (forCrapClients && signingOn && !isFinishing()) {
			Util.showToast(this, R.string.signon_too_long, Toast.LENGTH_LONG);
			IWI.stats.log("signon_too_long");
			signingOn = false;
		}
	}

	/**
	 * Stops at the first account whose proto is iwi; an empty list gives false.
	 */
	private boolean containsIwiAccount(List<Account> accounts) {
		Iterator<Account> iterator = accounts.iterator();
		boolean found = false;
		while (iterator.hasNext()) {
			if (iterator.next().proto.isIwi()) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void performSignOn(String uid, String password,
			Map<String, String> optData) {
		// For VK the access token travels in the password slot. The dialog opens only if
		// performSignOn accepted the attempt and the activity is not finishing.
		signingOn = IWI.accounts.performSignOn(uid, proto, password, optData);
		IWILOG.e("signin", uid+proto);
		if (signingOn && !isFinishing()) {
			showProgressDialog();
		}
	}

	/**
	 * Runs both from onCreate, after setupProto, and from onRestoreInstanceState, so a saved
	 * username replaces one setupProto filled in for Steam.
	 */
	private void restoreState(Bundle saved) {
		if (saved != null) {
			String username = saved.getString("username");
			usernameText.setText(username);
		}
	}

	private void setupButtonListeners() {
		// One listener instance serves both the button and the keyboard's send action, so both run
		// the same validation.
		final SignOnClickListener signOnListener = new SignOnClickListener(null);
		signOnButton.setOnClickListener(signOnListener);
		passwordText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent keyEvent) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							signOnListener.onClick(textView);
							handled = true;
						}
						return handled;
					}
				});
		// Hidden here; setupProto decides which protocols show them.
		registerButton.setVisibility(View.GONE);
		forgotPassButton.setVisibility(View.GONE);
		registerButton.setOnClickListener(new RegisterClickListener(null));
		forgotPassButton.setOnClickListener(new ForgotPassClickListener(null));
	}

	/**
	 * Every field is first reset to hidden, enabled and focusable, so a later branch only has to
	 * show or lock what its protocol needs.
	 */
	private void setupProto() {
		IWILOG.i(TAG, "setupProto");
		usernameText.setVisibility(View.GONE);
		usernameText.setEnabled(true);
		usernameText.setFocusableInTouchMode(true);
		passwordText.setVisibility(View.GONE);
		passwordText.setEnabled(true);
		passwordText.setFocusableInTouchMode(true);
		steamAuthTokenText.setVisibility(View.GONE);
		steamAuthTokenText.setEnabled(true);
		steamAuthTokenText.setFocusableInTouchMode(true);
		signOnButton.setVisibility(View.GONE);
		signOnButton.setEnabled(true);
		registerButton.setVisibility(View.GONE);
		forgotPassButton.setVisibility(View.GONE);
		accountIwiOnlineText.setVisibility(View.GONE);
		if (proto.isSteam()) {
			String savedUsername = IWI.iwiPreferences.getPref(
					"steamguardUsername", "");
			// A non-empty saved username means an earlier attempt reported an invalid auth token,
			// so the Steam Guard token field is shown.
			if (savedUsername.length() != 0) {
				steamAuthTokenText.setVisibility(View.VISIBLE);
				usernameText.setText(savedUsername);
			}
		}
		if (proto.isIwi()) {
			usernameText.setHint(getString(R.string.iwi_username));
			usernameText.setVisibility(View.VISIBLE);
			passwordText.setVisibility(View.VISIBLE);
			signOnButton.setVisibility(View.VISIBLE);
			// When an iwi account already exists, the form is shown but locked, with a notice
			// instead of the register and forgot-password actions.
			if (containsIwiAccount(IWI.accounts.getAccounts())) {
				accountIwiOnlineText.setVisibility(View.VISIBLE);
				usernameText.setEnabled(false);
				passwordText.setEnabled(false);
				signOnButton.setEnabled(false);
				usernameText.setFocusableInTouchMode(false);
				passwordText.setFocusableInTouchMode(false);
				registerButton.setEnabled(false);
			} else {
				registerButton.setVisibility(View.VISIBLE);
				forgotPassButton.setVisibility(View.VISIBLE);
			}
		} else if (proto == Proto.PROTO_GTALK) {
			// Swapped before launching, with requestedProto updated, so the later onSignedOn
			// matches PROTO_GTALKC; no form is shown for this protocol.
			proto = Proto.PROTO_GTALKC;
			requestedProto = proto;
			startActivityForResult(
					new Intent(this, GTalkOAuth.class).putExtra("extra_proto",
							proto.toString()), REQ_GTALK_OAUTH);
		} else if (proto == Proto.PROTO_VKONTAKTE) {
			VKSdk.authorize(sMyScope, true, true);
		} else {
			usernameText.setHint(getString(R.string.Username));
			usernameText.setVisibility(View.VISIBLE);
			passwordText.setVisibility(View.VISIBLE);
			signOnButton.setVisibility(View.VISIBLE);
		}
		// Facebook keeps the generic form from the last branch; only the hint changes.
		if (proto == Proto.PROTO_NEWFACEBOOK) {
			usernameText.setHint("Email Address");
		}
	}

	private void setupViews() {
		usernameText = (EditText) findViewById(R.id.username);
		passwordText = (EditText) findViewById(R.id.password);
		steamAuthTokenText = (EditText) findViewById(R.id.steamAuthToken);
		signOnButton = (Button) findViewById(R.id.signin_button);
		registerButton = (Button) findViewById(R.id.register_button);
		forgotPassButton = (TextView) findViewById(R.id.forgot_pass_button);
		accountIwiOnlineText = (TextView) findViewById(R.id.account_iwi_online);
	}

	private void showProgressDialog() {
		if (pd != null) {
			// Passing false dismisses the previous dialog without the too-long toast.
			cancelDialog(false);
		}
		pd = ProgressDialog.show(this, "", "Signing on. Please wait...", true,
				true);
		// An earlier attempt's deadline is removed, so only this one's can show the toast, and only
		// if signingOn is still true when it runs.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelDialog(true);
			}
		}, SIGN_ON_DEADLINE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IWILOG.i(TAG, "onActivityResult requestCode: " + requestCode
				+ " resultCode: " + resultCode + " data: " + data);
		// Forwarded before any request-code check so the VK SDK sees every result.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
		// 12345 is the request code RegisterClickListener uses; a successful registration finishes
		// this screen with the caller's callback extra, as a sign-on does.
		if (requestCode == 12345) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("callback",
						getIntent().getStringExtra("callback"));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				return;
			}
		} else if (requestCode == 32665) {

		} else if (requestCode == 64206) {

		} else if (requestCode == REQ_GTALK_OAUTH) {
			IWILOG.i(TAG, "req_gtalk_oauth");
			if (resultCode == RESULT_OK) {
				String password = data.getStringExtra("password");
				String uid = data.getStringExtra("uid");
				// For a WebView result no credentials are sent from here; only the dialog and
				// deadline start, and onSignedOn ends them.
				if (data.getBooleanExtra("isWebView", false)) {
					IWILOG.i(TAG, "isWebView");
					signingOn = true;
					showProgressDialog();
				} else if (password != null && uid != null) {
					Map<String, String> optData = new HashMap<String, String>();
					// OAuth credentials are marked with an authtype of oauth in the optional data.
					optData.put("authtype", "oauth");
					performSignOn(uid, password, optData);
					showProgressDialog();
				}
			} else {
				// A cancelled OAuth closes the screen, since this protocol has no form to fall
				// back on.
				finish();
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_view);
		// proto drives setupProto and the title.
		proto = Proto.fromString(getIntent().getStringExtra("proto"));
		requestedProto = proto;
		VKUIHelper.onCreate(this);
		// The SDK is set up before setupProto, which may call VKSdk.authorize for VKontakte.
		VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");
		VKSdk.wakeUpSession();
		setupViews();
		setupButtonListeners();
		setupProto();
		restoreState(savedInstanceState);
		setTitle(proto.userFriendlyString());
		setActionBarAsBack();
		// Subscribed here and unsubscribed in onDestroy, so account callbacks reach only a live
		// screen.
		IWI.accounts.subscribe(this);
		VKUtil.getCertificateFingerprint(this, this.getPackageName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IWI.accounts.unsubscribe(this);
		VKUIHelper.onDestroy(this);
	}

	@Override
	public void onInvalidAuthToken(Account account) {
		String content = getString(R.string.steamguard);
		// Skype gets a fixed message; any other protocol has its uid saved so setupProto shows the
		// Steam Guard token field on the next visit.
		if ("skype".equals(account.proto.toString())) {
			content = "We have problems connecting Skype Servers. Please try again later or you can Try to feedback us";
		} else {
			IWI.iwiPreferences.setPref("steamguardUsername", account.uid);
		}
		signingOn = false;
		cancelDialog(true);
		steamAuthTokenText.setVisibility(View.GONE);
		shakeView(passwordText);
		// The toast uses the application instance as its context.
		Util.showToast(IWI.getInstance(), content, 10);
	}

	@Override
	public void onInvalidUserOrPassword(Account account) {
		signingOn = false;
		cancelDialog(true);
		steamAuthTokenText.setVisibility(View.GONE);
		shakeView(passwordText);
		// The password is cleared and the username kept for the next try.
		passwordText.setText("");
		Util.showToast(IWI.getInstance(), getString(R.string.wrong_credentials),
				Toast.LENGTH_SHORT);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared before cancelDialog, so pausing only dismisses the dialog; the posted deadline
		// still runs later but finds nothing pending.
		signingOn = false;
		cancelDialog(true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		restoreState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back by restoreState from onCreate or onRestoreInstanceState.
		outState.putString("username", usernameText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSignedOn(Account account) {
		IWILOG.i(TAG, "onSignedon account: " + account);
		String steamUsername = IWI.iwiPreferences.getPref("steamguardUsername",
				"");
		// The saved Steam Guard username is removed only when that same uid signs on over Steam.
		if (account.proto.isSteam() && account.uid.equals(steamUsername)) {
			IWI.iwiPreferences.removePref("steamguardUsername");
		}
		if (requestedProto != null) {
			// Sign-ons of other protocols are ignored while this screen waits, with its dialog and
			// deadline.
			if (account.proto == requestedProto) {
				signingOn = false;
				cancelDialog(true);
				Intent intent = new Intent();
				intent.putExtra("callback",
						getIntent().getStringExtra("callback"));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				return;
			}
		} else {
			// With no requested protocol, any sign-on closes the screen without setting a result.
			signingOn = false;
			cancelDialog(true);
			finish();
		}
	}

	private class RegisterClickListener implements View.OnClickListener {

		RegisterClickListener(Context context) {
		}

		@Override
		public void onClick(View view) {
			// The email is prefilled only when the typed username is a valid address; result code
			// 12345 is handled in onActivityResult.
			Intent intent = new Intent(SigninActivity.this,
					VerificationActivity.class);
			String username = usernameText.getText().toString();
			if (Util.isEmailValid(username)) {
				intent.putExtra("email", username);
			}
			startActivityForResult(intent, 12345);
		}
	}

	private class SignOnClickListener implements View.OnClickListener {
		SignOnClickListener(Context context) {
		}

		@Override
		public void onClick(View view) {
			// The username is trimmed but the password is not. The username is checked first, so
			// with both empty only the username field shakes.
			String username = usernameText.getText().toString().trim();
			String password = passwordText.getText().toString();
			if (TextUtils.isEmpty(username)) {
				shakeView(usernameText);
			} else {
				if (TextUtils.isEmpty(password)) {
					shakeView(passwordText);
				} else {
					Map<String, String> optData = null;
					// A visible token field means Steam Guard is needed; its trimmed text goes
					// under the "steamauthtoken" key, even if empty.
					if (steamAuthTokenText.getVisibility() == View.VISIBLE) {
						optData = new HashMap<String, String>();
						String steamAuthToken = steamAuthTokenText.getText()
								.toString().trim();
						optData.put("steamauthtoken", steamAuthToken);
					}
					performSignOn(username, password, optData);
				}
			}
		}
	}

	private class ForgotPassClickListener implements View.OnClickListener {

		ForgotPassClickListener(Context context) {
		}

		@Override
		public void onClick(View view) {
			(new EnterEmailDialog(SigninActivity.this)).show();
		}
	}

	public static class EnterEmailDialog extends AlertDialog {

		/**
		 * Resolved once, when the class is first loaded.
		 */
		private static final String EMAIL = Util.getRString(R.string.email);
		private static final String ENTER_EMAIL = Util
				.getRString(R.string.enter_email);
		private static final String REQUEST_PASSWD_RESET = Util
				.getRString(R.string.request_passwd_reset);
		private final Context context;
		private final EditText input;

		public EnterEmailDialog(Context context) {
			super(context);
			this.context = context;
			setTitle(REQUEST_PASSWD_RESET);
			setMessage(ENTER_EMAIL);
			input = new EditText(context);
			input.setSingleLine();
			input.setHint(EMAIL);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			setView(input);
			// The empty listener only makes the button exist; onCreate replaces its click handling
			// because AlertDialog would otherwise dismiss on every click.
			setButton(DialogInterface.BUTTON_POSITIVE, REQUEST_PASSWD_RESET,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		protected void onCreate(Bundle savedInstances) {
			super.onCreate(savedInstances);
			getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String email = input.getText().toString();
					// Only a valid email is sent and dismisses the dialog.
					if (Util.isEmailValid(email)) {
						IWI.iwiAccount.resetPassword(email);
						dismiss();
					} else {
						Util.showToast(context, Util.getRString(R.string.edit_location), Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}
}
