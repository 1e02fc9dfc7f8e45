/*
 * Sets presence and status message through Home's drawer and checks what run.gateway stores:
 * presence code first, then the message, then a third field. Picking Away by hand must also turn
 * auto-away off. A presence and message set from another session of the same account must be
 * applied when the app signs on. run.gateway.statusOf returns an array of those three values,
 * which the asserts index into.
 */
package com.valdalia.iwi.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.EditStatusActivity;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.PreferencesView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatusTest {
	private Run run;

	@Before
	public void start() throws Exception {
		run = new Run();
	}

	@After
	public void stop() {
		run.stop();
	}

	/** J15: Busy from the drawer's presence list (then shown in the settings header), and a status message, reach the stand-in. */
	@Test
	public void presenceAndMessageFromHome() throws Exception {
		run.signOn("ann", "pw");
		Home home = run.home();
		home.findViewById(R.id.home_drawer_status).performClick();
		// The status row opens a popup window; its list holds the presence choices.
		ListView rows = (ListView) shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		// Row 1 is Busy, which the gateway stores as code 3.
		shadowOf(rows).performItemClick(1);
		AppHost.idleUntil(() -> Integer.valueOf(3).equals(run.gateway.statusOf("ann", "jabber")[0]), 5000);
		home.findViewById(R.id.home_drawer_settings).performClick();
		View header = AppHost.next(PreferencesView.class).findViewById(R.id.prim_indicator_line);
		// The settings header line takes Busy's color.
		assertEquals(Util.getPrimColor(Prim.BUSY), ((ColorDrawable) header.getBackground()).getColor());

		home.findViewById(R.id.home_drawer_status_message).performClick();
		EditStatusActivity edit = AppHost.next(EditStatusActivity.class);
		((EditText) edit.findViewById(R.id.edit_status_text)).setText(" at lunch ");
		CheckBox iwiBox = (CheckBox) edit.findViewById(R.id.edit_status_iwi_checkbox);
		// The box is labelled with the same string as the iwiStatus preference.
		assertEquals(edit.getString(R.string.pref_iwi_status), iwiBox.getText().toString());
		iwiBox.performClick();
		edit.findViewById(R.id.edit_status_update).performClick();
		assertTrue(edit.isFinishing());
		// The text is sent trimmed: " at lunch " becomes "at lunch".
		AppHost.idleUntil(() -> "at lunch".equals(run.gateway.statusOf("ann", "jabber")[1]), 5000);
		assertArrayEquals(new Object[] {3, "at lunch", ""}, run.gateway.statusOf("ann", "jabber"));
		// Sending a message leaves the presence picked before unchanged.
		assertEquals(Prim.BUSY, IWI.status.getPrimitive());
	}

	/** Away picked by hand turns auto-away off, locally and on the stand-in. */
	@Test
	public void awayByHandEndsAutoAway() throws Exception {
		run.signOn("ann", "pw");
		// Auto-away is turned on first, so turning it off can be seen.
		IWI.iwiPreferences.setPref("auto_away", true);
		run.home().findViewById(R.id.home_drawer_status).performClick();
		ListView rows = (ListView) shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		// Row 2 is Away, code 5 on the gateway.
		shadowOf(rows).performItemClick(2);
		assertTrue(AppHost.idleUntil(() -> Integer.valueOf(5).equals(run.gateway.statusOf("ann", "jabber")[0]), 5000));
		List<Map<String, Object>> sent = run.gateway.received("setmessage");
		// The last setmessage sent carries auto_away false.
		assertEquals(Boolean.FALSE, sent.get(sent.size() - 1).get("auto_away"));
		assertFalse(IWI.iwiPreferences.getBool("auto_away", true));
	}

	/** J15: a presence and message set elsewhere come back in the preferences at sign-on and are applied. */
	@Test
	public void savedStatusAppliedAtSignOn() throws Exception {
		// A second session for ann, opened straight on the gateway before the app signs on.
		Session web = run.gateway.signOn("ann", "jabber", "pw");
		Map<String, Object> away = new HashMap<String, Object>();
		away.put("primitive", 5);
		away.put("status", "gone fishing");
		// Away is code 5, set with a message.
		web.command("setmessage", away);
		run.signOn("ann", "pw");
		AppHost.idleUntil(() -> "gone fishing".equals(IWI.status.getStatus()), 5000);
		assertEquals(Prim.AWAY, IWI.status.getPrimitive());
		// The status sent out carries a suffix after the message, which getStatus leaves off.
		assertEquals("gone fishing -- android.valdalia.com", IWI.status.getStatusWithAd());
	}
}
