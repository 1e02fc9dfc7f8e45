/*
 * Runs history search as a user would: bob says three things, alice searches "Pizza" from Home's
 * left drawer, opens the single hit in the browse view, and pulls that view down for earlier
 * messages. The hit's text must carry exactly one bold span, placed on the matched word. The
 * gateway is created with the test instance and is started and stopped around each test.
 */
package com.valdalia.iwi.history;

import static com.valdalia.iwi.AppHost.until;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.chat.ChatHost;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.views.HistoryBrowseView;
import com.valdalia.iwi.views.HistorySearchView;
import com.valdalia.iwi.views.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** J14 as a user runs it: search the history from the left drawer, open a hit, browse around it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HistoryJobTest {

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
	public void searchFromTheDrawerOpensTheHitAndBrowsesAroundIt() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		// The three messages are stamped a minute apart and end now, which fixes their order in
		// the history.
		HistoryHost.says(gateway, bob, "hi alice", "shall we get pizza tonight?", "see you at eight");
		until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 3, "bob's messages arrive");

		Home home = AppHost.home();
		home.findViewById(R.id.home_drawer_history).performClick();
		HistorySearchView search = AppHost.next(HistorySearchView.class);
		((EditText) search.findViewById(R.id.history_search)).setText("Pizza");
		ListView hits = (ListView) search.findViewById(R.id.history_listview);
		// Only the second message contains "pizza", and it is found from "Pizza", so matching
		// ignores case.
		until(() -> hits.getAdapter().getCount() == 1, "one hit");
		HistoryHost.layout(hits);
		ViewGroup row = (ViewGroup) hits.getChildAt(0);
		// Each hit row is a ViewGroup: its first child holds the message text and its second child
		// is clicked to open the hit.
		TextView text = (TextView) row.getChildAt(0).findViewById(R.id.im_message);
		assertEquals("shall we get pizza tonight?", text.getText().toString());
		StyleSpan[] bold = ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		// The span starts at 13, the index of "pizza" in "shall we get pizza tonight?", so the
		// bold falls on the matched word.
		assertEquals(13, ((Spanned) text.getText()).getSpanStart(bold[0]));

		row.getChildAt(1).performClick();
		HistoryBrowseView browse = AppHost.next(HistoryBrowseView.class);
		PullToRefreshListView around = (PullToRefreshListView) browse.findViewById(R.id.listview);
		// list positions count the pull header
		until(() -> around.getAdapter().getCount() == 3, "the hit and what followed");
		HistoryHost.pull(around);
		// The pull adds "hi alice" above the hit, giving header, "hi alice", the hit and "see you
		// at eight" at positions 0 to 3.
		until(() -> around.getAdapter().getCount() == 4, "what came before");
		assertEquals("hi alice", ((Message) around.getItemAtPosition(1)).getMessage());
		assertEquals("see you at eight", ((Message) around.getItemAtPosition(3)).getMessage());
	}
}
