package com.valdalia.iwi.signin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingStandIn;
import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.billing.BillingService;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.managers.AdManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;


/**
 * The sign-in tests' shared steps: the app started as in a new process against the gateway
 * stand-in, following a started activity, handing a finished screen's result back to its caller,
 * and the billing store the app binds.
 */
final class SigninHost {

	private SigninHost() {}

	/**
	 * Starts the app and waits for its session. The app's process-wide singletons (AdManager with
	 * its "UtilPrefs", BillingService) are made anew, as a new process would have them.
	 */
	static IWI start(Gateway gateway) throws Exception {
		IWI app = AppHost.start(gateway.socketUrl(), gateway.httpBase());
		set(BillingService.class, "instance", null);
		((android.content.SharedPreferences) get(AdManager.class, "prefs")).edit().clear().commit();
		if (!IWI.accounts.isSubscribed(AdManager.getInstance())) {
			set(AdManager.class, "instance", null);
			IWI.adManager = AdManager.getInstance();
		}
		waitFor(() -> IWI.dispatcher.getSSID() != null);
		return app;
	}

	/** The billing store the app binds: nothing bought. Each method asked of it is added to asked. */
	static MarketBillingStandIn store(IWI app, final List<String> asked) {
		MarketBillingStandIn store = new MarketBillingStandIn(app) {
			@Override
			public synchronized Bundle sendBillingRequest(Bundle request) {
				asked.add(request.getString("BILLING_REQUEST"));
				return super.sendBillingRequest(request);
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(MarketBillingStandIn.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), store);
		return store;
	}

	/** Hands the finished child's result to the activity that started it for a result. */
	static void returnResult(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue(AppHost.idleUntil(condition, 20000));
	}

	private static Object get(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
