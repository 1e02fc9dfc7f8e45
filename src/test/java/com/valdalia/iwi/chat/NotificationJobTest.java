/*
 * Tests the new-message notification and the Popup against a fresh Gateway whose bob and carol
 * sessions send messages to alice. Setup opens Home, turns the "showPopup" preference on and turns
 * the screen off through PowerManager's shadow, so by default a message brings both the
 * notification and a popup. Tests change the screen or preferences before the message arrives. The
 * notification is read by id 3 from NotificationManager's shadow. Robolectric only records Popup
 * starts, so popupStarted drains the application's start queue and lastPopup builds the last one
 * found. touch imitates the user touching a chat screen.
 */
package com.valdalia.iwi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * J6: a message for a chat that is not on screen gives the new-message notification and, with the
 * screen off and the popup setting on, the popup: a quick reply for one unread chat, the list for
 * several; reading the chat clears the notification.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationJobTest {

	private final Gateway gateway = new Gateway();
	private Session bob;
	private Session carol;
	private Home home;

	@Before
	public void aliceOnContacts() throws Exception {
		gateway.start();
		// ChatHost.alice returns the sessions in the order the names are given: bob first, then
		// carol.
		Session[] buddies = ChatHost.alice(gateway, "bob", "carol");
		bob = buddies[0];
		carol = buddies[1];
		home = AppHost.home();
		IWI.iwiPreferences.setPref("showPopup", true);
		screenOn(false);
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void messageWithTheScreenOffNotifiesAndThePopupRepliesToIt() throws Exception {
		bob.say("alice", "are you there?");
		// Messages arrive asynchronously, so wait for the notification to appear.
		AppHost.until(() -> notification() != null, "notification");
		assertEquals("bob", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("are you there?", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent carries bob's chat key, so tapping it opens his chat.
		assertEquals(ChatHost.key("bob"), shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("chatKey"));

		Popup popup = lastPopup();
		assertEquals("bob", ((TextView) popup.findViewById(R.id.popup_buddy_name)).getText().toString());
		assertEquals("are you there?", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
		((EditText) popup.findViewById(R.id.chat_input)).setText("yes");
		popup.findViewById(R.id.chat_send).performClick();
		AppHost.until(() -> bob.events("DATA").size() == 1, "bob gets the reply");
		assertEquals("yes", bob.events("DATA").get(0).get("msg"));
		assertTrue(popup.isFinishing());
		assertNull(notification());
	}

	@Test
	public void severalUnreadChatsAreListedAndReadingThemClearsTheNotification() throws Exception {
		bob.say("alice", "lunch?");
		carol.say("alice", "call me");
		// Waits on the unread count rather than the notification, which is already there after the
		// first message.
		AppHost.until(() -> IWI.im.getNumberUnreadConversations() == 2, "two unread chats");
		Popup popup = lastPopup();
		ListView chats = (ListView) popup.findViewById(android.R.id.list);
		assertEquals(2, chats.getCount());
		// Row 1 is carol's chat, as the chat-key check below confirms. Picking it closes the popup
		// and opens Home on that chat.
		chats.performItemClick(null, 1, 1);
		assertTrue(popup.isFinishing());

		Home carolsChat = AppHost.next(Home.class);
		assertEquals(ChatHost.key("carol"), IWI.im.getCurrentOpenChatKey());
		// Touching the open chat marks carol's chat read, so the notification falls back to bob's,
		// which is still unread.
		touch(carolsChat);
		assertEquals("bob's chat is still unread", "bob", notification().extras.getString(Notification.EXTRA_TITLE));

		// the notification opens bob's chat
		Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
		// Builds Home from the notification's saved intent, as a tap would.
		Home bobsChat = Robolectric.buildActivity(Home.class, tapped).setup().get();
		AppHost.idle();
		assertEquals(ChatHost.key("bob"), IWI.im.getCurrentOpenChatKey());
		touch(bobsChat);
		// Once both chats are read the notification is cancelled.
		assertNull(notification());
	}

	@Test
	public void secondUnreadChatTurnsTheSinglePopupIntoTheList() throws Exception {
		bob.say("alice", "lunch?");
		AppHost.until(() -> notification() != null, "notification");
		Popup single = lastPopup();
		carol.say("alice", "call me");
		// A second unread chat closes the single-chat popup.
		AppHost.until(single::isFinishing, "single popup closes");
		boolean list = false;
		Intent next;
		// Drains every recorded start. The |= makes one start with MULTIPLE_CHATS_EXTRA enough,
		// whatever else was started.
		while ((next = shadowOf(IWI.getInstance()).getNextStartedActivity()) != null)
			list |= next.getBooleanExtra(Popup.MULTIPLE_CHATS_EXTRA, false);
		assertTrue("started again as the list", list);
	}

	@Test
	public void swipingToAnEmptyPageClosesThePopup() throws Exception {
		bob.say("alice", "lunch?");
		AppHost.until(() -> notification() != null, "notification");
		Popup popup = lastPopup();
		((ViewPager) popup.findViewById(R.id.pager)).setCurrentItem(2);
		assertTrue(popup.isFinishing());
		assertEquals("still unread", 1, IWI.im.getNumberUnreadConversations());
	}

	@Test
	public void popupOnlyWithTheScreenOffAndTheSettingOn() throws Exception {
		// With the screen on, bob's message is notified but brings no popup.
		screenOn(true);
		bob.say("alice", "one");
		AppHost.until(() -> notification() != null, "notification");
		screenOn(false);
		// Screen off but setting off, so carol's message brings no popup either.
		IWI.iwiPreferences.setPref("showPopup", false);
		carol.say("alice", "two");
		AppHost.until(() -> "carol".equals(notification().extras.getString(Notification.EXTRA_TITLE)), "carol's notification");
		// No popup was drained earlier in this test, so this covers the starts for both messages.
		assertNull(popupStarted());
	}

	@Test
	public void notificationsSettingOffPostsNone() throws Exception {
		IWI.iwiPreferences.setPref("notifications", false);
		bob.say("alice", "one");
		// Waits for the message itself, then idles so any delayed notification would have been
		// posted before the null checks.
		AppHost.until(() -> IWI.im.getNumberUnreadConversations() == 1, "unread");
		AppHost.idle();
		assertNull(notification());
		assertNull(popupStarted());
	}

	@Test
	public void messageIntoTheChatOnScreenIsReadWithoutNotification() throws Exception {
		screenOn(true);
		ChatHost.openChat(home, "bob");
		bob.say("alice", "hello");
		AppHost.until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 1, "message shown");
		// A message into the chat on screen is counted but never becomes unread.
		assertFalse(IWI.im.hasUnreadMessages(ChatHost.key("bob")));
		assertNull(notification());
	}

	private static void screenOn(boolean on) {
		// Sets what the PowerManager shadow reports as interactive, which the app reads as the
		// screen being on.
		shadowOf((PowerManager) IWI.getInstance().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	private static Notification notification() {
		// Null when nothing with id 3 is posted, or after it is cancelled.
		return shadowOf((NotificationManager) IWI.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
	}

	/** The last Popup the app started, or null; the earlier starts reach the same singleInstance screen. */
	private static Intent popupStarted() {
		// Keeps only the last Popup start. The queue ends empty, so later calls see only newer
		// starts.
		Intent popup = null;
		Intent next;
		while ((next = shadowOf(IWI.getInstance()).getNextStartedActivity()) != null) {
			if (Popup.class.getName().equals(next.getComponent().getClassName()))
				popup = next;
		}
		return popup;
	}

	private static Popup lastPopup() {
		Intent intent = popupStarted();
		// Fails the test when the app started no popup since the last drain.
		if (intent == null)
			throw new AssertionError("no popup");
		Popup popup = Robolectric.buildActivity(Popup.class, intent).setup().get();
		AppHost.idle();
		return popup;
	}

	/** The user touches the screen. */
	private static void touch(Activity activity) {
		// Sends only an ACTION_DOWN at (10,10) with down and event time both now, then idles so
		// the app's reaction is done.
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		AppHost.idle();
	}
}
