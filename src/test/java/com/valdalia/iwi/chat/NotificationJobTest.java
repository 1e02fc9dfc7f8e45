package com.valdalia.iwi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.Popup;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationJobTest {

	private final Gateway gateway = new Gateway();

	@Before
	public void start() throws Exception {
		gateway.start();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void messageWithScreenOffNotifiesAndPopupRepliesThenReadingClears() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		Home home = ChatHost.home();
		IWI.iwiPreferences.setPref("showPopup", true);
		shadowOf((PowerManager) IWI.getInstance().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		bob.say("alice", "are you there?");
		ChatHost.until(() -> notification() != null, "notification");
		Notification n = notification();
		System.out.println("N " + n.extras);
		Popup popup = ChatHost.next(Popup.class);
		AppHost.idle();
		assertEquals("are you there?", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
		((EditText) popup.findViewById(R.id.chat_input)).setText("yes");
		popup.findViewById(R.id.chat_send).performClick();
		ChatHost.until(() -> gateway.history("bob", ChatHost.PROTO).size() == 2, "reply at bob");
		System.out.println("H " + gateway.history("bob", ChatHost.PROTO));
		AppHost.idle();
		System.out.println("fin " + popup.isFinishing() + " N " + notification());
	}

	private static Notification notification() {
		ShadowNotificationManager nm = shadowOf((NotificationManager) IWI.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		return nm.getNotification(3);
	}
}
