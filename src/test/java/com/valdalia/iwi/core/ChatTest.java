/*
 * Drives one chat between the app's Yahoo account alice and bob, a second gateway session that can
 * send, type and record what alice's app sends him. start builds Home and waits until bob is the
 * only member of the Buddies group in the contacts list. Each test then opens the chat by clicking
 * his row. Checks read the app's message store under KEY, Home's views and bob's recorded events.
 */
package com.valdalia.iwi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5: a chat with a buddy, opened from Home's contacts tab; the buddy is a second gateway session. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatTest {

	/**
	 * The chat key for alice's Yahoo chat with bob, in the account#protocol#buddy form that IWI.im
	 * is queried with.
	 */
	private static final String KEY = "alice#yahoo#bob";

	private Gateway gateway;
	private Session bob;
	private Home home;
	private ExpandableListView contacts;

	@Before
	public void start() throws Exception {
		gateway = new Gateway();
		gateway.start();
		AppHost.start(gateway.socketUrl(), gateway.httpBase());
		bob = gateway.signOn("bob", "yahoo", "pw");
		AppHost.signOn(Proto.PROTO_YAHOO, "alice", "secret");
		gateway.makeBuddies("yahoo", "alice", "bob");
		home = Robolectric.buildActivity(Home.class).setup().get();
		contacts = (ExpandableListView) home.findViewById(android.R.id.list);
		// Tests rely on bob being child 0 of group 0, which this check establishes before any row
		// is clicked.
		assertTrue(ContactsListTest.shows(contacts, "{Buddies+=[bob]}"));
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/** Clicks the child row of the contacts list (group, child) as laid out. */
	private View contactRow(int group, int child) {
		Ui.layout(contacts);
		// Group and child are packed into one value and turned into a flat list position. That
		// becomes a child index relative to the first visible row, since only laid-out rows exist
		// as views.
		int flat = contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		return contacts.getChildAt(flat - contacts.getFirstVisiblePosition());
	}

	private void openChatWithBob() throws Exception {
		int flat = contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		contacts.performItemClick(contactRow(0, 0), flat, 0);
		// The chat counts as open once Home has a chat input view.
		assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.chat_input) != null, 5000));
	}

	private List<Map<String, Object>> bobGot(String raw, int count) throws Exception {
		// The wait's result is not checked: the whole event list is returned, and a list that is
		// too short fails when the caller indexes it.
		AppHost.idleUntil(() -> bob.events(raw).size() >= count, 5000);
		return bob.events(raw);
	}

	@Test
	public void chatSendReceiveTypingUnreadAndClose() throws Exception {
		openChatWithBob();
		assertEquals(KEY, IWI.im.getCurrentOpenChatKey());
		EditText input = (EditText) home.findViewById(R.id.chat_input);
		input.setText("hello bob");
		// Typing into the input sends bob a typing event before anything is sent. After send, the
		// message arrives as DATA with alice as buid, and a second typing event says not_typing.
		assertEquals("typing", bobGot("typing", 1).get(0).get("state"));
		home.findViewById(R.id.chat_send).performClick();
		Map<String, Object> got = bobGot("DATA", 1).get(0);
		assertEquals("hello bob", got.get("msg"));
		assertEquals("alice", got.get("buid"));
		assertEquals("not_typing", bobGot("typing", 2).get(1).get("state"));
		assertTrue(AppHost.idleUntil(() -> !IWI.im.getMessage(KEY, 0).isSending(), 5000));

		bob.typing("alice", "typing");
		TextView typing = (TextView) home.findViewById(R.id.im_view_typing);
		assertTrue(AppHost.idleUntil(() -> typing.getText().toString().equals("bob " + home.getString(R.string.is_typing)), 5000));
		bob.say("alice", "hi alice");
		assertTrue(AppHost.idleUntil(() -> IWI.im.getMessagesCount(KEY) == 2, 5000));
		assertEquals("hi alice", IWI.im.getMessage(KEY, 1).getMessage());
		// The conversation adapter holds one row more than there are messages, as the cleared chat
		// below still counts 1; so 3 rows mean 2 messages.
		assertEquals(2, ((ListView) home.findViewById(R.id.listview)).getAdapter().getCount() - 1);
		// A message arriving in the chat that is in view is not unread.
		assertFalse(IWI.im.hasUnreadMessages(KEY));

		home.findViewById(R.id.home_tab_contacts).performClick();
		bob.say("alice", "still there?");
		// With the contacts tab showing, the next message is unread, and bob's row shows the alert
		// and that message's text.
		assertTrue(AppHost.idleUntil(() -> IWI.im.hasUnreadMessages(KEY), 5000));
		View chatRow = contactRow(0, 0);
		assertEquals(View.VISIBLE, chatRow.findViewById(R.id.chats_alert).getVisibility());
		assertEquals("still there?", ((TextView) chatRow.findViewById(R.id.bottomtext)).getText().toString());

		// Closing from the row ends the only chat, clears its unread mark, keeps bob in Buddies
		// and removes the chat tab.
		chatRow.findViewById(R.id.close_chat).performClick();
		AppHost.idle();
		assertEquals(0, IWI.im.getActiveChatsCount());
		assertFalse(IWI.im.hasUnreadMessages(KEY));
		assertTrue(ContactsListTest.shows(contacts, "{Buddies+=[bob]}"));
		assertFalse(home.isTabChatAdded());
	}

	@Test
	public void copyAMessageThenClearTheWindow() throws Exception {
		openChatWithBob();
		bob.say("alice", "the code is 4711");
		assertTrue(AppHost.idleUntil(() -> IWI.im.getMessagesCount(KEY) == 1, 5000));
		ListView conversation = (ListView) home.findViewById(R.id.listview);
		Ui.layout(conversation);
		// Row 0 is the extra row, so the received message sits at adapter position 1.
		conversation.getChildAt(1 - conversation.getFirstVisiblePosition()).performLongClick();
		AppHost.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.copy), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		// a received message is copied as the menu shows it: sender, then text
		assertEquals("bob the code is 4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Clear window sits in the right drawer that the header actions open; its row is found by
		// label.
		home.findViewById(R.id.header_actions).performClick();
		ViewGroup drawer = home.rightDrawerContent;
		for (int i = 0; i < drawer.getChildCount(); i++) {
			TextView label = (TextView) drawer.getChildAt(i).findViewById(R.id.text);
			if (home.getString(R.string.menu_clear_window).equals(label.getText().toString()))
				drawer.getChildAt(i).performClick();
		}
		AppHost.idle();
		// Clearing empties the messages but keeps the chat open; only the extra row is left.
		assertEquals(0, IWI.im.getMessagesCount(KEY));
		assertEquals(1, conversation.getAdapter().getCount());
		assertEquals(KEY, IWI.im.getCurrentOpenChatKey());
	}

	@Test
	public void typingStatesGoBothWays() throws Exception {
		openChatWithBob();
		EditText input = (EditText) home.findViewById(R.id.chat_input);
		input.setText("thinking");
		input.setText("thinking...");
		// Two quick edits send only one typing event.
		assertEquals(1, bobGot("typing", 1).size());
		// no edit for more than five seconds: "typed"
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("typed", bobGot("typing", 2).get(1).get("state"));

		TextView typing = (TextView) home.findViewById(R.id.im_view_typing);
		bob.typing("alice", "typed");
		// bob's typed state shows as his name followed by the typed text, and not_typing empties
		// the view.
		assertTrue(AppHost.idleUntil(() -> typing.getText().toString().equals("bob " + home.getString(R.string.typed_message)), 5000));
		bob.typing("alice", "not_typing");
		assertTrue(AppHost.idleUntil(() -> typing.getText().length() == 0, 5000));
	}

	@Test
	public void aMessageToAChatNotInViewStaysUnreadUntilTheChatIsSeen() throws Exception {
		openChatWithBob();
		// Leaving the chat for the contacts tab makes the next message unread and counts one
		// unread conversation.
		home.findViewById(R.id.home_tab_contacts).performClick();
		bob.say("alice", "news");
		assertTrue(AppHost.idleUntil(() -> IWI.im.hasUnreadMessages(KEY), 5000));
		assertEquals(1, IWI.im.getNumberUnreadConversations());

		home.findViewById(R.id.home_tab_chat).performClick();
		// After returning to the chat tab and calling onUserInteraction, the chat reads as seen
		// and the row alert is hidden. A later message, arriving while the chat is in view, is not
		// unread.
		home.onUserInteraction();
		assertFalse(IWI.im.hasUnreadMessages(KEY));
		assertEquals(View.INVISIBLE, contactRow(0, 0).findViewById(R.id.chats_alert).getVisibility());
		bob.say("alice", "more news");
		assertTrue(AppHost.idleUntil(() -> IWI.im.getMessagesCount(KEY) == 2, 5000));
		assertFalse(IWI.im.hasUnreadMessages(KEY));
	}
}
