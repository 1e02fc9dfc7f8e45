package com.valdalia.iwi.history;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.util.Util;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * The history tests' steps as a user takes them: "alice" signs on from the sign-in screen
 * (Jabber), buddies sign on at the stand-in and become hers; started activities are followed; a
 * list is pulled down with the finger.
 */
final class HistoryHost {

	static final String PROTO = "jabber";

	private HistoryHost() {}

	/** Starts the app, signs alice on and makes each buddy hers; returns the buddies' sessions. */
	static Session[] alice(Gateway gateway, String... buddies) throws Exception {
		IWI app = AppHost.start(gateway.socketUrl(), gateway.httpBase());
		until(() -> IWI.dispatcher.getSSID() != null, "session");
		Activity signin = Robolectric.buildActivity(SigninActivity.class, new Intent(app, SigninActivity.class).putExtra("proto", PROTO)).setup().get();
		((EditText) signin.findViewById(R.id.username)).setText("alice");
		((EditText) signin.findViewById(R.id.password)).setText("pw");
		signin.findViewById(R.id.signin_button).performClick();
		until(() -> !IWI.accounts.getAccounts(Account.State.ONLINE).isEmpty(), "alice signs on");
		Session[] sessions = new Session[buddies.length];
		for (int i = 0; i < buddies.length; i++) {
			final String b = buddies[i];
			sessions[i] = gateway.signOn(b, PROTO, "pw");
			gateway.makeBuddies(PROTO, "alice", b);
			until(() -> IWI.buddyList.getBuddy("alice", Proto.fromString(PROTO), b) != null, b + " in alice's list");
		}
		shadowOf(app).clearNextStartedActivities();
		return sessions;
	}

	static String key(String buddy) {
		return Util.getKey("alice", PROTO, buddy);
	}

	/** The buddy says each text, the stand-in stamping them a minute apart, the last one now. */
	static void says(Gateway gateway, Session buddy, String... texts) throws Exception {
		for (int i = 0; i < texts.length; i++) {
			gateway.setClockShift(-60L * (texts.length - 1 - i));
			buddy.say("alice", texts[i]);
		}
		gateway.setClockShift(0);
	}

	/** Home as the launcher starts it. */
	static Home home() {
		IWI app = IWI.getInstance();
		return Robolectric.buildActivity(Home.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** Taps the buddy's row in Home's contacts list; the chat tab opens. */
	static void openChat(Home home, String buddy) throws Exception {
		AppHost.idle();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		layout(list);
		View row = null;
		for (int i = 0; i < list.getChildCount() && row == null; i++) {
			if (find(list.getChildAt(i), buddy) != null)
				row = list.getChildAt(i);
		}
		if (row == null)
			throw new AssertionError(buddy + " not in the contacts list");
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		until(() -> key(buddy).equals(IWI.im.getCurrentOpenChatKey()) && home.findViewById(R.id.im_view) != null, "chat with " + buddy + " open");
	}

	/** Taps the chat action of that name in Home's right drawer. */
	static void chatAction(Home home, int name) {
		View row = find(home.findViewById(R.id.home_right_drawer_content), home.getString(name));
		((View) row.getParent()).performClick();
	}

	/** The view showing exactly that text, in v or under it; null if none. */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The activity started last, created and resumed. */
	static <T extends Activity> T next(Class<T> cls) {
		Intent next = shadowOf(IWI.getInstance()).getNextStartedActivity();
		if (next == null || !cls.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + next);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Lays the view out on a phone-sized screen. */
	static void layout(View list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** Pulls the list down from its top with the finger and lets go. */
	static void pull(ListView list) {
		layout(list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 610; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	static void until(Callable<Boolean> condition, String what) throws Exception {
		if (!AppHost.idleUntil(condition, 5000))
			throw new AssertionError("timed out: " + what);
	}
}
