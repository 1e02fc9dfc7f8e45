package com.valdalia.iwi.signin;

import static com.valdalia.iwi.signin.SigninHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.views.PreferencesView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

/** J21: the ads policy from the gateway, the banner, and the opt-out purchase on the billing store. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsTest {

	private final Gateway gateway = new Gateway();

	private final List<String> asked = new ArrayList<String>();

	private IWI app;

	private MarketBillingStandIn store;

	@Before
	public void up() throws Exception {
		gateway.start();
		app = SigninHost.start(gateway);
		store = SigninHost.store(app, asked);
	}

	@After
	public void down() {
		gateway.stop();
	}

	/** Policy, banner in the contacts list, the settings' box ticked: the store answers unpaid and ads stay on. */
	@Test
	public void optOutPurchaseAnswersUnpaid() throws Exception {
		signOn(Proto.PROTO_XMPP, "alice");
		assertTrue(IWI.adManager.getAdPolicy().shouldAllowOptout());
		ActivityController<Home> home = homeWithBanner();
		ActivityController<PreferencesView> settings = settings(home.get());
		CheckBoxPreference box = (CheckBoxPreference) settings.get().findPreference("disableAds");
		assertFalse(box.isChecked());
		click(settings.get(), box);
		waitFor(() -> asked.contains("REQUEST_PURCHASE"));
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE"), asked);
		settings.pause().resume();
		assertFalse(box.isChecked());
		assertFalse(IWI.adManager.hasOptedOut());
		assertTrue(gateway.received("process_ads_opt_out").isEmpty());
		home.pause().resume();
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.ad_placeholder).getVisibility());
	}

	/**
	 * A purchase the store was told to approve opts out once its purchase state comes in; the box
	 * locks, the banner goes, and a later IWI sign-on carries the opt-out.
	 */
	@Test
	public void paidPurchaseOptsOut() throws Exception {
		signOn(Proto.PROTO_XMPP, "alice");
		ActivityController<Home> home = homeWithBanner();
		ActivityController<PreferencesView> settings = settings(home.get());
		CheckBoxPreference box = (CheckBoxPreference) settings.get().findPreference("disableAds");
		store.approveNextPurchase("token-1");
		click(settings.get(), box);
		// The store's notification and purchase state reach BillingService through the app's receiver.
		waitFor(() -> IWI.adManager.hasOptedOut());
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION"), asked);
		List<Map<String, Object>> optOuts = gateway.received("process_ads_opt_out");
		assertEquals(1, optOuts.size());
		assertEquals("token-1", ((Map<?, ?>) optOuts.get(0).get("extra_data")).get("purchase_token"));
		assertTrue(box.isChecked());
		assertFalse(box.isEnabled());
		home.pause().resume();
		assertEquals(View.GONE, home.get().findViewById(R.id.ad_placeholder).getVisibility());

		signOn(Proto.PROTO_IWI, "bob");
		waitFor(() -> IWI.adManager.hasIwiAccountOptedOut());
		assertEquals(2, gateway.received("process_ads_opt_out").size());
	}

	/** The settings offer the box only while the policy allows opting out; a new policy comes with a sign-on. */
	@Test
	public void optOutBoxFollowsPolicy() throws Exception {
		gateway.setAllowOptout(false);
		signOn(Proto.PROTO_XMPP, "alice");
		assertFalse(IWI.adManager.getAdPolicy().shouldAllowOptout());
		ActivityController<Home> home = homeWithBanner();
		assertNull(settings(home.get()).get().findPreference("disableAds"));
		gateway.setAllowOptout(true);
		signOn(Proto.PROTO_XMPP, "carol");
		waitFor(() -> IWI.adManager.getAdPolicy().shouldAllowOptout());
		assertFalse(((CheckBoxPreference) settings(home.get()).get().findPreference("disableAds")).isChecked());
	}

	private void signOn(Proto proto, String name) throws Exception {
		AppHost.signOn(proto, name, "pw");
		waitFor(() -> gateway.isOnline(name, proto.toString()) && IWI.adManager.getAdPolicy() != null);
	}

	/** The launcher's Home on the contacts tab, with the banner shown there and counted. */
	private ActivityController<Home> homeWithBanner() throws Exception {
		ActivityController<Home> home = Robolectric.buildActivity(Home.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ViewGroup ad = (ViewGroup) home.get().findViewById(R.id.ad_placeholder);
		waitFor(() -> ad.getVisibility() == View.VISIBLE && ad.getChildCount() == 1);
		assertTrue(((TextView) ad.getChildAt(0)).getText().toString().startsWith("Sponsored: "));
		assertTrue(IWI.adManager.hasSeenAd());
		return home;
	}

	/** Settings from the left drawer's row. */
	private static ActivityController<PreferencesView> settings(Activity home) {
		home.findViewById(R.id.home_drawer_settings).performClick();
		Intent next = shadowOf(IWI.getInstance()).getNextStartedActivity();
		ActivityController<PreferencesView> settings = Robolectric.buildActivity(PreferencesView.class, next).setup();
		AppHost.idle();
		return settings;
	}

	/** A tap on the preference's row in the settings list. */
	private static void click(PreferencesView settings, Preference preference) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getKey());
	}
}
