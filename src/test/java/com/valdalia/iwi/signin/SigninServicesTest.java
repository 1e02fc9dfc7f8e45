package com.valdalia.iwi.signin;

import static com.valdalia.iwi.AppHost.next;
import static com.valdalia.iwi.signin.SigninHost.returnResult;
import static com.valdalia.iwi.signin.SigninHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.GTalkOAuth;
import com.valdalia.iwi.activities.GoogleSigninActivity;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.dialogs.OAuthDialog;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.views.ProtocolsView;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

/** J20: Google Talk sign-in by OAuth (device account or web page), VK sign-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SigninServicesTest {

	private static final String SUCCESS_PAGE = "https://www.imclient.example/homepage/googlesuccess/json/";

	private final Gateway gateway = new Gateway();

	private IWI app;

	@Before
	public void up() throws Exception {
		gateway.start();
		app = SigninHost.start(gateway);
	}

	@After
	public void down() {
		gateway.stop();
	}

	/** Protocols grid, Google, the device's account from the list: Play services' code signs it on. */
	@Test
	public void googleDeviceAccountSignsOn() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("alice@gmail.example", "com.google"));
		SigninActivity signin = openGoogle();
		GTalkOAuth oauth = next(GTalkOAuth.class);
		ListView list = (ListView) oauth.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("alice@gmail.example", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
		list.performItemClick(null, 0, 0);
		GoogleSigninActivity google = next(GoogleSigninActivity.class);
		waitFor(google::isFinishing);
		returnResult(google, oauth);
		returnResult(oauth, signin);
		waitFor(signin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		assertTrue(gateway.isOnline("alice@gmail.example", "gtalkc"));
		assertEquals("CODE:google-code:alice@gmail.example", gateway.passwordOf("alice@gmail.example", "gtalkc"));
	}

	/** No Google account on the device: the web page opens, and its success page signs the account it names on. */
	@Test
	public void googleWebPageSignsOn() throws Exception {
		SigninActivity signin = openGoogle();
		GTalkOAuth oauth = next(GTalkOAuth.class);
		AppHost.idle();
		WebView page = webPage(oauth);
		String json = "{\"email\":\"bob@gmail.example\",\"alias\":\"Bob\",\"code\":\"c-1\"}";
		shadowOf(page).getWebViewClient().onPageFinished(page, SUCCESS_PAGE + Uri.encode(json));
		waitFor(oauth::isFinishing);
		returnResult(oauth, signin);
		waitFor(signin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		assertTrue(gateway.isOnline("bob@gmail.example", "gtalkc"));
	}

	/** Opened while the app's service is not bound, the page comes once the service binds. */
	@Test
	public void googlePageComesOnceTheServiceBinds() throws Exception {
		app.unbindIwiService();
		openGoogle();
		GTalkOAuth oauth = next(GTalkOAuth.class);
		waitFor(app::isServiceBound);
		AppHost.idle();
		webPage(oauth);
	}

	/** Turned while the account list shows, it shows the list again; turned while the page shows, the page again. */
	@Test
	public void turningKeepsTheListOrThePage() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("alice@gmail.example", "com.google"));
		openGoogle();
		ActivityController<GTalkOAuth> oauth = Robolectric.buildActivity(GTalkOAuth.class, shadowOf(app).getNextStartedActivity()).setup();
		oauth.recreate();
		ListView list = (ListView) oauth.get().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		AppHost.idle();
		oauth.recreate();
		AppHost.idle();
		webPage(oauth.get());
	}

	/** The page open, the gateway reports the finished OAuth (oauth_result) to the account listener: it signs on. */
	@Test
	public void gatewayOAuthResultSignsOn() throws Exception {
		SigninActivity signin = openGoogle();
		GTalkOAuth oauth = next(GTalkOAuth.class);
		AppHost.idle();
		gateway.oauthResult(IWI.dispatcher.getSSID(), "carol@gmail.example", "Carol");
		waitFor(oauth::isFinishing);
		returnResult(oauth, signin);
		waitFor(signin::isFinishing);
		assertTrue(gateway.isOnline("carol@gmail.example", "gtalkc"));
	}

	/** A refused code (the listed account left the device) or a failed page closes the sign-in without signing on. */
	@Test
	public void refusedCodeOrFailedPageClosesSignin() throws Exception {
		Account gone = new Account("gone@gmail.example", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(gone);
		SigninActivity signin = openGoogle();
		GTalkOAuth oauth = next(GTalkOAuth.class);
		AccountManager.get(app).removeAccountExplicitly(gone);
		((ListView) oauth.findViewById(R.id.list)).performItemClick(null, 0, 0);
		GoogleSigninActivity google = next(GoogleSigninActivity.class);
		waitFor(google::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(google).getResultCode());
		returnResult(google, oauth);
		assertTrue(oauth.isFinishing());
		returnResult(oauth, signin);
		assertTrue(signin.isFinishing());

		SigninActivity again = openGoogle();
		GTalkOAuth page = next(GTalkOAuth.class);
		AppHost.idle();
		WebView web = webPage(page);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://accounts.google.com/");
		waitFor(page::isFinishing);
		returnResult(page, again);
		assertTrue(again.isFinishing());
		assertTrue(gateway.received("newaccount").isEmpty());
	}

	/** VK: the SDK's token for the asked scope signs the VK user on. */
	@Test
	public void vkSignsOn() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class,
				new Intent(app, SigninActivity.class).putExtra("proto", "vkontakte")).setup().get();
		waitFor(signin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		assertTrue(gateway.isOnline(VKSdk.STAND_IN_USER_ID, "vkontakte"));
		assertEquals("vk-token:YOUR_VK_APP_ID:friends,photos,audio,video,docs,status,messages,offline",
				gateway.passwordOf(VKSdk.STAND_IN_USER_ID, "vkontakte"));
	}

	private static SigninActivity openGoogle() {
		ProtocolsView protocols = Robolectric.buildActivity(ProtocolsView.class).setup().get();
		GridView grid = (GridView) protocols.findViewById(R.id.protocols);
		int position = Proto.PROTO_GTALK.getIndex();
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return next(SigninActivity.class);
	}

	private static WebView webPage(GTalkOAuth oauth) {
		OAuthDialog dialog = (OAuthDialog) oauth.getSupportFragmentManager().findFragmentByTag("dialog_tag");
		assertFalse(dialog == null);
		return (WebView) dialog.getView().findViewById(R.id.twitter_oauth_webview);
	}
}
