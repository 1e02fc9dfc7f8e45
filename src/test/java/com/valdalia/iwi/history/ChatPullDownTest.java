/*
 * Checks the paging of chat history. Twenty-two messages are said a minute apart, the chat window
 * is cleared, and two pulls fetch first the 20 most recent and then the 2 older ones. The gateway
 * is created with the test instance, started in start() and stopped in stop(). The last getRecent
 * request is read back from the gateway to check the time it was sent with.
 */
package com.valdalia.iwi.history;

import static com.valdalia.iwi.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.chat.ChatHost;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Older messages of a chat come back by pulling the chat down (IMFragment, ConvHistory, IM.handleConvHistory). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatPullDownTest {

	private final Gateway gateway = new Gateway();

	@Before
	public void start() throws Exception {
		gateway.start();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/**
	 * An empty chat asks for the recent page; a chat with messages asks for those before its first
	 * one, by a time in seconds, and shows them above it in their order.
	 */
	@Test
	public void pullingDownAnEmptiedChatBringsBackTheRecentPageThenTheOlderOnes() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		String[] said = new String[22];
		for (int i = 0; i < said.length; i++)
			said[i] = "message " + i;
		HistoryHost.says(gateway, bob, said);
		String key = ChatHost.key("bob");
		// Waits until all 22 are stored, so the clear below empties the whole conversation.
		until(() -> IWI.im.getMessagesCount(key) == 22, "bob's messages arrive");

		Home home = AppHost.home();
		ChatHost.openChat(home, "bob");
		// Clearing the window leaves only the pull header as a row, without asking the gateway for
		// anything.
		ChatHost.action(home, home.getString(R.string.menu_clear_window));
		ListView chat = (ListView) home.findViewById(R.id.im_view).findViewById(R.id.listview);
		until(() -> chat.getAdapter().getCount() == 1, "an empty chat"); // the pull header

		HistoryHost.pull(chat);
		until(() -> IWI.im.getMessagesCount(key) == 20, "the recent page");
		// The recent page holds 20 messages. With 22 said, it starts at "message 2", which is now
		// at index 0.
		assertEquals("message 2", IWI.im.getMessage(key, 0).getMessage());
		HistoryHost.layout(chat);
		assertNotNull("shown in the chat", AppHost.withText(chat, "message 2"));

		HistoryHost.pull(chat);
		until(() -> IWI.im.getMessagesCount(key) == 22, "the older ones");
		// The older pull adds the 2 missing messages in front, so "message 0" comes first and
		// "message 2" moves to index 2.
		assertEquals("message 0", IWI.im.getMessage(key, 0).getMessage());
		assertEquals("message 2", IWI.im.getMessage(key, 2).getMessage());
		assertEquals("message 21", IWI.im.getMessage(key, 21).getMessage());
		List<Map<String, Object>> asked = gateway.received("homepage/getRecent");
		Map<String, Object> older = (Map<String, Object>) asked.get(asked.size() - 1).get("params");
		// The last getRecent request is the older-page one. Its end_time is the timestamp of
		// "message 2", the first message shown before that pull, cut from milliseconds to seconds.
		assertEquals(IWI.im.getMessage(key, 2).getTimestamp() / 1000, ((Number) older.get("end_time")).longValue());
	}
}
