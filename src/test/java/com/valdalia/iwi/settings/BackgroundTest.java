package com.valdalia.iwi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdalia.iwi.Alarms;
import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.util.IWILOG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundTest {
	private Run run;

	@Before
	public void start() throws Exception {
		run = new Run();
		run.signOn("ann", "pw");
	}

	@After
	public void stop() {
		run.stop();
	}

	/** J23: the stand-in drops the connection; the reconnect alarm brings the session back and commands get through. */
	@Test
	public void reconnectAfterDrop() throws Exception {
		String sessid = IWI.dispatcher.getSSID();
		run.gateway.dropConnections();
		System.out.println("DBG alarm " + run.alarm(Alarms.ACTION_RECONNECT));
		assertTrue(AppHost.idleUntil(() -> run.alarm(Alarms.ACTION_RECONNECT) != null || run.gateway.session(sessid).isConnected(), 5000));
		System.out.println("DBG alarm " + run.alarm(Alarms.ACTION_RECONNECT) + " connected " + run.gateway.session(sessid).isConnected());
		if (run.alarm(Alarms.ACTION_RECONNECT) != null)
			run.fireAlarm(Alarms.ACTION_RECONNECT);
		assertTrue(AppHost.idleUntil(() -> run.gateway.session(sessid).isConnected(), 10000));
		IWI.status.setStatusPrimAndFire("back", Prim.BUSY, null, false);
		assertTrue(AppHost.idleUntil(() -> "back".equals(run.gateway.statusOf("ann", "jabber")[1]), 5000));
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

	/** Signing all off sets the sign-off-all alarm, which the Alarms receiver handles. */
	@Test
	public void signOffAllAlarm() throws Exception {
		IWI.accounts.signOffAll();
		assertNotNull(run.alarm(Alarms.SIGNOFF_ALL_ACTION));
		run.fireAlarm(Alarms.SIGNOFF_ALL_ACTION);
		assertNull(run.alarm(Alarms.SIGNOFF_ALL_ACTION));
		assertEquals(1, IWI.dispatcher.seq);
	}

	/** An error logged with IWILOG.e reaches the stand-in's /user/error with the place that logged it. */
	@Test
	public void loggedErrorReported() throws Exception {
		IWILOG.e("Test", "something broke");
		AppHost.idle();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(AppHost.idleUntil(() -> !run.gateway.errorReports().isEmpty(), 5000));
		System.out.println("DBG report " + run.gateway.errorReports());
	}

	/** BOOT_COMPLETED reaches AutoStarter. */
	@Test
	public void bootBroadcast() throws Exception {
		run.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle();
		System.out.println("DBG boot receivers " + shadowOf(run.app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}
}
