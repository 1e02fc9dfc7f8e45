package com.valdalia.iwi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valdalia.iwi.Alarms;
import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.IwiService;
import com.valdalia.iwi.LocalBinder;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.util.ErrorReporter;
import com.valdalia.iwi.util.IWILOG;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = Run.App.class)
public class BackgroundTest {
	private Run run;
	private Account ann;

	@Before
	public void start() throws Exception {
		run = new Run();
		ann = run.signOn("ann", "pw");
	}

	@After
	public void stop() {
		run.stop();
	}

	/** J23: the stand-in drops the connection; the reconnect alarm brings the session back, with what was sent meanwhile. */
	@Test
	public void reconnectAfterDrop() throws Exception {
		Session bob = run.gateway.signOn("bob", "jabber", "pw");
		run.gateway.makeBuddies("jabber", "ann", "bob");
		String sessid = IWI.dispatcher.getSSID();
		run.gateway.dropConnections();
		assertTrue(AppHost.idleUntil(() -> run.alarm(Alarms.ACTION_RECONNECT) != null, 5000));
		bob.say("ann", "are you there?");
		run.fireAlarm(Alarms.ACTION_RECONNECT);
		assertTrue(AppHost.idleUntil(() -> run.gateway.session(sessid).isConnected(), 10000));
		assertTrue(AppHost.idleUntil(() -> IWI.im.getNumberUnreadConversations() == 1, 5000));
		assertEquals(sessid, IWI.dispatcher.getSSID());
	}

	/** Two bad-session errors while the reset the first one starts is running: one new session, not two. */
	@Test
	public void badSessionDuringResetStartsOneSession() throws Exception {
		String old = IWI.dispatcher.getSSID();
		int starts = run.gateway.received("START").size();
		// as IwiService hands the gateway's ERR event on
		JSONObject err = new JSONObject().put("raw", "ERR").put("data", new JSONObject().put("value", "BAD_SESSID"));
		IWI.dispatcher.onMessage(err);
		IWI.dispatcher.onMessage(err);
		assertTrue(AppHost.idleUntil(() -> !old.equals(IWI.dispatcher.getSSID()), 5000));
		AppHost.idleUntil(() -> false, 1000);
		assertEquals(starts + 1, run.gateway.received("START").size());
	}

	/** A binder still held after its service is destroyed gives no service instead of failing. */
	@Test
	@SuppressWarnings("unchecked")
	public void binderOfADestroyedServiceGivesNoService() {
		ServiceController<IwiService> service = Robolectric.buildService(IwiService.class).create();
		LocalBinder<IwiService> binder = (LocalBinder<IwiService>) service.get().onBind(new Intent());
		service.destroy();
		assertNull(binder.getService());
	}

	/** The keep-alive alarm pings the stand-in and sets itself again. */
	@Test
	public void keepAlivePings() throws Exception {
		assertNotNull(run.alarm(Alarms.ACTION_KEEPALIVE));
		int checks = run.gateway.received("check").size();
		run.fireAlarm(Alarms.ACTION_KEEPALIVE);
		assertTrue(AppHost.idleUntil(() -> run.gateway.received("check").size() > checks, 5000));
		assertNotNull(run.alarm(Alarms.ACTION_KEEPALIVE));
	}

	/** Signing all off while the stand-in can't answer: the sign-off-all alarm marks the accounts offline. */
	@Test
	public void signOffAllAlarmWhenUnanswered() throws Exception {
		run.gateway.stop();
		IWI.accounts.signOffAll();
		assertEquals(Account.State.SIGNING_OFF, ann.getState());
		run.fireAlarm(Alarms.SIGNOFF_ALL_ACTION);
		assertEquals(Account.State.OFFLINE, ann.getState());
		assertNull(run.alarm(Alarms.SIGNOFF_ALL_ACTION));
	}

	/** An error logged with IWILOG.e reaches /user/error naming the file that logged it; a crash is saved and sent at the next start. */
	@Test
	public void errorsAndCrashesReported() throws Exception {
		IWILOG.e("Test", "something broke");
		// sent in a batch a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppHost.idleUntil(() -> reported("something broke") != null, 5000));
		assertTrue(reported("something broke").contains("\"pathname\":\"iwi\\/1.0\\/BackgroundTest.java\""));

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash in a thread");
		});
		crashing.start();
		crashing.join();
		ErrorReporter.getInstance(run.app).checkErrorAndPost();
		assertTrue(AppHost.idleUntil(() -> reported("crash in a thread") != null, 5000));
		assertTrue(reported("crash in a thread").startsWith("App version: 1.0\n"));
	}

	private String reported(String text) {
		for (String r : run.gateway.errorReports()) {
			if (r.contains(text))
				return r;
		}
		return null;
	}
}
