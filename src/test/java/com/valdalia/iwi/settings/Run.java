package com.valdalia.iwi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.valdalia.iwi.Alarms;
import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.IwiService;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.util.ErrorMonitorSender;
import com.valdalia.iwi.util.ErrorReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings tests' run: the stand-in, the app started on it, a jabber sign-on, following started screens. */
final class Run {
	final Gateway gateway = new Gateway();
	final IWI app;

	Run() throws Exception {
		gateway.start();
		// Tests share one class loader: what an earlier run's process left in static fields goes.
		if (IwiService.socketio != null)
			IwiService.socketio.disconnect();
		IwiService.socketio = null;
		set(ErrorReporter.class, "instance", null);
		set(ErrorMonitorSender.class, "queuedErrors", new ArrayList<JSONObject>());
		set(ErrorMonitorSender.class, "handler", new Handler(Looper.getMainLooper()));
		app = AppHost.start(gateway.socketUrl(), gateway.httpBase());
		assertTrue(AppHost.idleUntil(() -> IWI.dispatcher.getSSID() != null, 5000));
	}

	/**
	 * The app as Android starts it, for tests that look at its alarms: Alarms keeps the first
	 * process's context and AlarmManager in static fields, so they are made this run's first.
	 */
	public static class App extends IWI {
		@Override
		public void onCreate() {
			try {
				set(Alarms.class, "context", this);
				set(Alarms.class, "am", getSystemService(Context.ALARM_SERVICE));
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Signs a jabber account on through the protocols grid and the sign-in form. */
	Account signOn(String uid, String password) throws Exception {
		AppHost.signOn(Proto.PROTO_XMPP, uid, password);
		Account a = IWI.accounts.getAccount(uid, Proto.PROTO_XMPP);
		assertEquals(Account.State.ONLINE, a.getState());
		shadowOf(app).clearNextStartedActivities();
		return a;
	}

	Home home() {
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	/** Clicks a row of a settings screen, as a user does. */
	static void clickPreference(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** The intent a chooser the app started wraps. */
	Intent chosen() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The app's pending alarm of that action, or null. */
	ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		}
		return null;
	}

	/** Fires that alarm as Android would: its broadcast, then the service command the receiver starts. */
	void fireAlarm(String action) {
		shadowOf(app).clearStartedServices();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(action));
		AppHost.idle();
		Intent command = shadowOf(app).getNextStartedService();
		if (command != null && action.equals(command.getAction()))
			IWI.iwiService.onStartCommand(command, 0, 1);
	}

	void stop() {
		gateway.stop();
	}
}
