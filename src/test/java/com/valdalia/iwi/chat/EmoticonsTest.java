/*
 * Each test signs alice on with bob as her buddy and opens their chat from Home, as the other chat
 * tests do. The tests cover picking a code from the emoticon grid, sending it, and counting the
 * ImageSpans in the shown rows. They also check how Emoticons.getSmiledText places spans, and that
 * turning the emoticons setting off leaves the codes as plain text.
 */
package com.valdalia.iwi.chat;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.util.Emoticons;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** J7: the emoticon grid of the chat actions, and smileys in the messages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EmoticonsTest {

	private final Gateway gateway = new Gateway();
	private Session bob;
	private Home home;

	@Before
	public void chatWithBob() throws Exception {
		gateway.start();
		bob = ChatHost.alice(gateway, "bob")[0];
		home = AppHost.home();
		ChatHost.openChat(home, "bob");
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void pickedEmoticonIsSentAndSmileysShowInTheChat() throws Exception {
		ChatHost.action(home, "Emoticons");
		GridView grid = (GridView) home.findViewById(R.id.emoticons_widget);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Position 3 of the grid puts ":D" in the input, and picking hides the grid again.
		grid.performItemClick(null, 3, 3);
		assertEquals(":D", ((EditText) home.findViewById(R.id.chat_input)).getText().toString());
		assertEquals(View.GONE, grid.getVisibility());
		home.findViewById(R.id.chat_send).performClick();
		// history returns bob's received messages, and the first element of each entry is the
		// text.
		AppHost.until(() -> gateway.history("bob", ChatHost.PROTO).size() == 1, "bob gets the message");
		assertEquals(":D", gateway.history("bob", ChatHost.PROTO).get(0).get(0));

		bob.say("alice", "hi :) <3");
		AppHost.until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 2, "bob's message shown");
		List<CharSequence> rows = ChatHost.messages(home);
		// Row 0 is alice's ":D", one smiley; row 1 is bob's "hi :) <3", where ":)" and "<3" make
		// two.
		assertEquals(1, smileys(rows.get(0)));
		assertEquals(2, smileys(rows.get(1)));
	}

	/** The longest code at each place wins: ">:(" is one angry smiley, not ">" and a sad one. */
	@Test
	public void longestCodeWinsAndPlainTextStaysPlain() {
		Spanned text = Emoticons.getSmiledText(IWI.getInstance(), "no >:( :( x:y");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		// In "no >:( :( x:y", ">:(" covers indices 3 to 6, ":(" starts at 7, and "x:y" gets no
		// span.
		assertEquals(3, text.getSpanStart(spans[0]));
		assertEquals(6, text.getSpanEnd(spans[0]));
		assertEquals(7, text.getSpanStart(spans[1]));
	}

	@Test
	public void emoticonsSettingOffShowsTheCodesAsText() throws Exception {
		// The setting is changed before bob's message arrives, so the row is built without
		// smileys.
		IWI.iwiPreferences.setPref("emoticons", false);
		bob.say("alice", "hi :)");
		AppHost.until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 1, "bob's message shown");
		assertEquals(0, smileys(ChatHost.messages(home).get(0)));
	}

	private static int smileys(CharSequence text) {
		// Text that is not Spanned counts as having no smileys.
		return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
	}
}
