package com.valdalia.iwi.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Context;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.LocationPicker;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExploreTest {

	private final Gateway gateway = new Gateway();

	@Before
	public void start() throws Exception {
		gateway.start();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	static void action(Home home, String label) {
		ViewGroup d = home.rightDrawerContent;
		for (int i = 0; i < d.getChildCount(); i++)
			if (ChatHost.shows(d.getChildAt(i), label)) {
				d.getChildAt(i).findViewById(R.id.button_layout).performClick();
				return;
			}
		throw new AssertionError("no action " + label);
	}

	@Test
	public void emo() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		Home home = ChatHost.home();
		ChatHost.openChat(home, "bob");
		action(home, "Emoticons");
		GridView grid = (GridView) home.findViewById(R.id.emoticons_widget);
		System.out.println("grid vis " + grid.getVisibility() + " count " + grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		EditText in = (EditText) home.findViewById(R.id.chat_input);
		System.out.println("input [" + in.getText() + "] grid vis " + grid.getVisibility());
		home.findViewById(R.id.chat_send).performClick();
		ChatHost.until(() -> gateway.history("bob", ChatHost.PROTO).size() == 1, "emo at bob");
		bob.say("alice", "hi :D");
		ChatHost.until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 2, "got");
		ListView lv = (ListView) home.findViewById(R.id.listview);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.im_message);
			if (t != null) System.out.println("row " + t.getText() + " " + t.getText().getClass());
		}
	}

	@Test
	public void camera() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		Home home = ChatHost.home();
		ChatHost.openChat(home, "bob");
		MediaStandIn.install();
		action(home, "Take a picture");
		AppHost.idle();
		android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog " + dlg);
		dlg.getListView().performItemClick(null, 0, 0);
		AppHost.idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult ifr = shadowOf(home).getNextStartedActivityForResult();
		System.out.println("started " + ifr.intent + " rc " + ifr.requestCode);
		System.out.println("out " + ifr.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
		Uri out = Uri.fromFile(dir.listFiles()[0]);
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) { bm.compress(Bitmap.CompressFormat.JPEG, 90, o); }
		shadowOf(home).receiveResult(ifr.intent, Activity.RESULT_OK, null);
		ChatHost.until(() -> gateway.history("bob", ChatHost.PROTO).size() == 1, "link at bob");
		System.out.println("H " + gateway.history("bob", ChatHost.PROTO) + " files " + gateway.files());
		System.out.println("bob events " + bob.events("DATA"));
		for (com.valdalia.iwi.data.Message m : IWI.im.getMessages(ChatHost.key("bob"))) System.out.println("msg " + m.getClass().getSimpleName() + " " + m);
	}

	@Test
	public void location() throws Exception {
		Session bob = ChatHost.alice(gateway, "bob")[0];
		Home home = ChatHost.home();
		ChatHost.openChat(home, "bob");
		LocationManager lm = (LocationManager) IWI.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(52.37); loc.setLongitude(4.89); loc.setAccuracy(10); loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(loc);
		action(home, "Share location");
		org.robolectric.shadows.ShadowActivity.IntentForResult ifr = shadowOf(home).getNextStartedActivityForResult();
		System.out.println("started " + ifr.intent + " rc " + ifr.requestCode);
		org.robolectric.android.controller.ActivityController<LocationPicker> c = Robolectric.buildActivity(LocationPicker.class, ifr.intent).setup();
		LocationPicker p = c.get();
		Thread.sleep(500);
		AppHost.idle();
		Intent svc;
		while ((svc = shadowOf(IWI.getInstance()).getNextStartedService()) != null) System.out.println("svc " + svc);
		c.pause();
		System.out.println("paused ok");
	}
}
