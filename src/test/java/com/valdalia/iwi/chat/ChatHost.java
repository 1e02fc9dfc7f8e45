package com.valdalia.iwi.chat;

import static com.valdalia.iwi.AppHost.until;
import static com.valdalia.iwi.AppHost.withText;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tests' steps as a user takes them: "alice" signs on (protocols grid, sign-in screen; Jabber),
 * buddies sign on at the stand-in and become hers, Home is started from the launcher and a chat is
 * opened by tapping the contact. The history tests take the same steps.
 */
public final class ChatHost {

	public static final String PROTO = "jabber";

	private ChatHost() {}

	/** Starts the app, signs alice on and makes each buddy hers; returns the buddies' sessions. */
	public static Session[] alice(Gateway gateway, String... buddies) throws Exception {
		AppHost.start(gateway.socketUrl(), gateway.httpBase());
		AppHost.idleUntil(() -> IWI.dispatcher.getSSID() != null, 5000);
		AppHost.signOn(Proto.fromString(PROTO), "alice", "pw");
		until(() -> !IWI.accounts.getAccounts(Account.State.ONLINE).isEmpty(), "alice signs on");
		Session[] sessions = new Session[buddies.length];
		for (int i = 0; i < buddies.length; i++) {
			final String b = buddies[i];
			sessions[i] = gateway.signOn(b, PROTO, "pw");
			gateway.makeBuddies(PROTO, "alice", b);
			until(() -> IWI.buddyList.getBuddy("alice", Proto.fromString(PROTO), b) != null, b + " in alice's list");
		}
		shadowOf(IWI.getInstance()).clearNextStartedActivities();
		return sessions;
	}

	public static String key(String buddy) {
		return Util.getKey("alice", PROTO, buddy);
	}

	/** Taps the buddy's row in the contacts list; the chat tab opens. */
	public static void openChat(Home home, String buddy) throws Exception {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		until(() -> row(list, buddy) != null, buddy + " in the contacts list");
		View row = row(list, buddy);
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		until(() -> key(buddy).equals(IWI.im.getCurrentOpenChatKey()) && home.findViewById(R.id.chat_input) != null, "chat with " + buddy + " open");
	}

	/** Taps the chat action of that label in the chat's right drawer. */
	public static void action(Home home, String label) {
		ViewGroup drawer = home.rightDrawerContent;
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (withText(drawer.getChildAt(i), label) != null) {
				drawer.getChildAt(i).findViewById(R.id.button_layout).performClick();
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no chat action " + label);
	}

	/** The texts of the open chat's message rows, as shown. */
	static List<CharSequence> messages(Home home) {
		ListView list = (ListView) home.findViewById(R.id.listview);
		layout(list);
		List<CharSequence> out = new ArrayList<CharSequence>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.im_message);
			if (text != null)
				out.add(text.getText());
		}
		return out;
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 2000);
	}

	private static View row(ListView list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		}
		return null;
	}
}
