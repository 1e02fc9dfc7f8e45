package com.valdalia.iwi.contacts;

import static com.valdalia.iwi.AppHost.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the contacts tests: the app against the stand-in, "me" signed on through its own screens. */
final class ContactsHost {

	static final String ME = "me";
	static final Proto PROTO = Proto.PROTO_AIM;
	static final String AIM = "aim";

	private ContactsHost() {}

	/** Starts the stand-in and the app, signs the others on at the stand-in, then "me" in the app. */
	static void signedOn(Gateway gateway, String... others) throws Exception {
		gateway.start();
		AppHost.start(gateway.socketUrl(), gateway.httpBase());
		for (String o : others)
			gateway.signOn(o, AIM, "pw");
		AppHost.signOn(PROTO, ME, "secret");
	}

	static Buddy buddy(String buid) {
		return IWI.buddyList.getBuddy(ME, PROTO, buid);
	}

	static boolean until(Callable<Boolean> cond) throws Exception {
		return AppHost.idleUntil(cond, 5000);
	}

	/** The contacts list row (buddy or group) on Home showing that name, once the list has it. */
	static View listRow(Activity home, String name) throws Exception {
		ExpandableListView list = (ExpandableListView) home.findViewById(android.R.id.list);
		View[] found = new View[1];
		if (!until(() -> {
			for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
				list.expandGroup(g);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(R.id.toptext);
				if (t != null && name.contentEquals(t.getText()))
					found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		}))
			throw new AssertionError("no list row " + name);
		return found[0];
	}

	/** Whether the screen comes to show text and none of absent (laid out afresh while waiting). */
	static boolean shows(Activity activity, String text, String... absent) throws Exception {
		View decor = activity.getWindow().getDecorView();
		return until(() -> {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			for (String a : absent)
				if (withText(decor, a) != null)
					return false;
			return withText(decor, text) != null;
		});
	}

	static void click(Activity activity, String text) {
		View v = withText(activity.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("nothing shows " + text);
		v.performClick();
	}

	/** Clicks the row of the popup now showing whose text is label. */
	static void clickPopupRow(String label) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing())
			throw new AssertionError("no popup showing");
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equalsIgnoreCase(((TextView) row.findViewById(R.id.action_name)).getText().toString())) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(((TextView) list.getChildAt(i).findViewById(R.id.action_name)).getText()).append(", ");
		throw new AssertionError("no popup row " + label + " in " + rows);
	}
}
