/*
 * Checks the history search screen's rules. An answer for a query already replaced is dropped.
 * Hits come in pages of 30, newest first, and the next page is fetched when the list is scrolled
 * to its end. A search opened from a chat covers only that buddy. The requests the gateway
 * received are read back to check the paging time that was sent.
 */
package com.valdalia.iwi.history;

import static com.valdalia.iwi.AppHost.until;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.chat.ChatHost;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.views.HistorySearchView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The rules of HistorySearchView and HistorySearchAdapter: whose history, which query, which page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HistorySearchTest {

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
	 * Answers to text typed before are dropped; scrolling to the end asks for the hits older than
	 * the oldest shown (a time in seconds) and adds them below, newest first throughout.
	 */
	@Test
	public void onlyTheLastTextsHitsShowAndTheEndOfTheListLoadsOlderOnes() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		String[] said = new String[36];
		for (int i = 0; i < 35; i++)
			said[i] = "pizza " + i;
		// Thirty-five messages match "pizza", plus one that matches "pi" alone, so an answer to
		// the stale "pi" query would change the count or the order.
		said[35] = "pineapple juice?";
		HistoryHost.says(gateway, bob, said);
		until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 36, "bob's messages arrive");

		Home home = AppHost.home();
		home.findViewById(R.id.home_drawer_history).performClick();
		HistorySearchView search = AppHost.next(HistorySearchView.class);
		EditText text = (EditText) search.findViewById(R.id.history_search);
		text.setText("pi");
		// The two texts, set one after the other, each start a search, and only the hits for
		// "pizza" may stay on the list.
		text.setText("pizza");
		ListView hits = (ListView) search.findViewById(R.id.history_listview);
		// The first page is 30 hits, newest first: "pizza 34" at position 0 down to "pizza 5" at
		// position 29.
		until(() -> hits.getCount() == 30 && "pizza 34".equals(((Message) hits.getItemAtPosition(0)).getMessage()), "the first page");
		AppHost.idleUntil(() -> false, 500); // the answer to "pi" has come too
		assertEquals(30, hits.getCount());
		assertEquals("pizza 34", ((Message) hits.getItemAtPosition(0)).getMessage());
		assertEquals("pizza 5", ((Message) hits.getItemAtPosition(29)).getMessage());

		hits.setSelection(29);
		HistoryHost.layout(hits);
		// Selecting the last row and laying the list out brings its end into view, which loads the
		// next page: the 5 hits left, "pizza 4" to "pizza 0".
		until(() -> hits.getCount() == 35, "the older page");
		assertEquals("pizza 4", ((Message) hits.getItemAtPosition(30)).getMessage());
		assertEquals("pizza 0", ((Message) hits.getItemAtPosition(34)).getMessage());
		List<Map<String, Object>> asked = gateway.received("homepage/getMessageList");
		Map<?, ?> older = (Map<?, ?>) asked.get(asked.size() - 1).get("params");
		// The older-page request's end_time is the timestamp of "pizza 5", the oldest hit shown
		// before the load, in seconds.
		assertEquals(((Message) hits.getItemAtPosition(29)).getTimestamp() / 1000, ((Number) older.get("end_time")).longValue());
	}

	/** Opened from a chat, the search covers that buddy only. */
	@Test
	public void searchFromAChatFindsThatBuddysMessagesOnly() throws Exception {
		Session[] buddies = ChatHost.alice(gateway, "bob", "carol");
		buddies[0].say("alice", "pizza from bob");
		buddies[1].say("alice", "pizza from carol");
		// carol's message is the later one sent, so it is the one awaited before the chat is
		// opened.
		until(() -> IWI.im.getMessagesCount(ChatHost.key("carol")) == 1, "carol's message arrives");

		Home home = AppHost.home();
		ChatHost.openChat(home, "bob");
		ChatHost.action(home, home.getString(R.string.history));
		HistorySearchView search = AppHost.next(HistorySearchView.class);
		((EditText) search.findViewById(R.id.history_search)).setText("pizza");
		ListView hits = (ListView) search.findViewById(R.id.history_listview);
		until(() -> !gateway.received("homepage/getMessageList").isEmpty() && hits.getCount() > 0, "the hits");
		// After the first hits appear, idle gives any further answer time to arrive. Exactly one
		// hit means carol's message was left out.
		AppHost.idle();
		assertEquals(1, hits.getCount());
		assertEquals("pizza from bob", ((Message) hits.getItemAtPosition(0)).getMessage());
	}
}
