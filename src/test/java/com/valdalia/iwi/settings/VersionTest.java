package com.valdalia.iwi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.R;
import com.valdalia.iwi.views.UpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VersionTest {
	private Run run;

	@Before
	public void start() throws Exception {
		run = new Run();
		run.signOn("ann", "pw");
	}

	@After
	public void stop() {
		run.stop();
	}

	/** A launch of Home; true when it started the update prompt (then left for the caller to follow). */
	private boolean launch(int checks) throws Exception {
		shadowOf(run.app).clearNextStartedActivities();
		run.home();
		assertTrue(AppHost.idleUntil(() -> run.gateway.received("check_version").size() == checks, 5000));
		AppHost.idle();
		Intent next = shadowOf(run.app).peekNextStartedActivity();
		return next != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName());
	}

	/** Moves a time the app stored back by that many days, as if they had passed. */
	private void daysAgo(String file, String key, int days) {
		SharedPreferences prefs = run.app.getSharedPreferences(file, 0);
		prefs.edit().putLong(key, prefs.getLong(key, 0) - days * 24 * 3600 * 1000L).commit();
	}

	/** J22: a newer version on the stand-in: the next launch prompts, "not now" keeps later launches quiet. */
	@Test
	public void updatePromptAtNextLaunch() throws Exception {
		run.gateway.setVersions("2.0", null);
		assertFalse(launch(1));
		assertEquals("1.0", run.gateway.received("check_version").get(0).get("client_version"));
		assertTrue(launch(1));
		UpdateActivity update = AppHost.next(UpdateActivity.class);
		assertEquals(update.getString(R.string.update_message), ((TextView) update.findViewById(R.id.update_message)).getText().toString());
		update.findViewById(R.id.update_not_now_button).performClick();
		assertTrue(update.isFinishing());
		assertFalse(launch(1));
	}

	/** Below the minimum: no "not now", Update opens the market, and every launch asks again; asked anew after three days. */
	@Test
	public void killPromptAndThreeDayRecheck() throws Exception {
		run.gateway.setVersions(null, "2.0");
		assertFalse(launch(1));
		assertTrue(launch(1));
		UpdateActivity update = AppHost.next(UpdateActivity.class);
		View notNow = update.findViewById(R.id.update_not_now_button);
		assertEquals(View.GONE, notNow.getVisibility());
		((ViewGroup) notNow.getParent()).getChildAt(1).performClick();
		assertEquals(Uri.parse("market://details?id=com.valdalia.iwi"), run.chosen().getData());
		assertTrue(launch(1));

		run.gateway.setVersions(null, null);
		daysAgo("VersionCheck", "lastCheckedTime", 3);
		assertFalse(launch(2));
		assertFalse(launch(2));
	}

	/** The rate prompt comes on the third launch a week after the first; "rate" opens the market and ends it. */
	@Test
	public void ratePromptAfterLaunchesAndAWeek() throws Exception {
		Dialog signingOn = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 3; i++)
			run.home();
		assertEquals(signingOn, ShadowDialog.getLatestDialog());
		daysAgo("apprater", "date_firstlaunch", 7);
		run.home();
		Dialog rater = ShadowDialog.getLatestDialog();
		assertTrue(rater.isShowing());
		rater.findViewById(R.id.rate).performClick();
		assertFalse(rater.isShowing());
		assertEquals(Uri.parse("market://details?id=com.valdalia.iwi"), run.chosen().getData());
		run.home();
		assertEquals(rater, ShadowDialog.getLatestDialog());
	}
}
