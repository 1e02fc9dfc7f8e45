/*
 * Checks sleep mode from Home: a start time picked in SleepModeActivity reaches run.gateway when
 * the screen is left, together with the phone's time zone offset. Reopening shows the stored
 * window ticked, and unticking then pausing removes it on the gateway and locally.
 */
package com.valdalia.iwi.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.SleepModeActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SleepModeTest {
	private Run run;

	@Before
	public void start() throws Exception {
		run = new Run();
	}

	@After
	public void stop() {
		run.stop();
	}

	/** J17: a start time picked from Home's sleep mode screen is set on the stand-in on leaving; unticked, it is removed. */
	@Test
	public void scheduleSetAndRemovedFromHome() throws Exception {
		// Signing on is needed because the window is stored on the gateway for ann's account.
		run.signOn("ann", "pw");
		run.home().findViewById(R.id.home_drawer_sleep_mode).performClick();
		// Built from the intent Home started, so it opens as Home asked.
		ActivityController<SleepModeActivity> sleep = Robolectric.buildActivity(SleepModeActivity.class,
				shadowOf(run.app).getNextStartedActivity()).setup();
		assertFalse(((CheckBox) sleep.get().findViewById(R.id.enable_sleep)).isChecked());
		sleep.get().findViewById(R.id.sleep_start).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(22, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving the screen is what sends the schedule.
		sleep.pause().stop().destroy();
		assertTrue(AppHost.idleUntil(() -> run.gateway.sleepMode("ann", "jabber") != null, 5000));
		// Minutes from midnight: 22*60+30 = 1350 for the picked start; 7*60 = 420 is the end,
		// which was not changed.
		assertArrayEquals(new int[] {22 * 60 + 30, 7 * 60}, run.gateway.sleepMode("ann", "jabber"));
		// getOffset gives milliseconds, so dividing by 60000 gives minutes, e.g. 3600000 becomes
		// 60.
		assertEquals((long) TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000,
				((Number) run.gateway.received("set_time_zone").get(0).get("time_zone")).longValue());

		// Opened again it shows the stored window, ticked; unticked, leaving removes it.
		sleep = Robolectric.buildActivity(SleepModeActivity.class).setup();
		CheckBox enable = (CheckBox) sleep.get().findViewById(R.id.enable_sleep);
		assertTrue(enable.isChecked());
		// 22:30 shows as "10:30", in 12-hour form.
		assertTrue(((Button) sleep.get().findViewById(R.id.sleep_start)).getText().toString().contains("10:30"));
		enable.performClick();
		// Here a pause is enough to send the removal.
		sleep.pause();
		assertTrue(AppHost.idleUntil(() -> run.gateway.sleepMode("ann", "jabber") == null, 5000));
		// The local start time is dropped along with the gateway's copy.
		assertFalse(IWI.iwiPreferences.hasPref("sleepModeStartTime"));
	}
}
