/*
 * Each test signs alice on with bob as her buddy, starts Home, opens the chat with bob and
 * installs MediaStandIn, all in chatWithBob. The test then taps the "Take a picture" action, picks
 * a source in the chooser dialog and hands Home the activity result through receiveResult. It then
 * checks the DATA event bob's Session receives and the rows the chat list shows. The gateway, bob,
 * home and media fields are set before each test, and the gateway is stopped after it.
 */
package com.valdalia.iwi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.PhotoMessage;
import com.valdalia.iwi.data.ProgressMessage;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J8: a picture from the camera or the gallery, and a file, sent in a chat: the chooser, the
 * activity result Android gives, the upload to the stand-in's HTTP side with its progress message,
 * and the link the buddy gets.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AttachTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Gateway, started in
	 * chatWithBob and stopped in stop.
	 */
	private final Gateway gateway = new Gateway();
	private Session bob;
	private Home home;
	private MediaStandIn media;

	@Before
	public void chatWithBob() throws Exception {
		gateway.start();
		// alice returns one session per buddy name, in the order given, so index 0 is bob.
		bob = ChatHost.alice(gateway, "bob")[0];
		home = AppHost.home();
		ChatHost.openChat(home, "bob");
		// media.add later turns a file into the content Uri that the gallery and file results
		// carry as their data.
		media = MediaStandIn.install();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void cameraPictureIsUploadedWithProgressAndBobGetsItsLink() throws Exception {
		IntentForResult camera = pick("Camera");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A toast here would be the card_not_mounted warning that noStorageForThePictureSaysSo
		// expects when the picture has nowhere to go.
		assertNull("no SD card warning", ShadowToast.getLatestToast());
		// the camera writes its picture where the app asked
		writePicture(pathOf((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// The result carries no data intent, so the app has to find the picture at the
		// EXTRA_OUTPUT Uri it gave the camera, where the line above wrote it.
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Map<String, Object> got = linkAtBob();
		assertTrue(got.get("msg").toString().startsWith(gateway.httpBase() + "/files/"));
		assertTrue(got.get("msg").toString().endsWith(".jpg"));
		assertEquals("a picture: the stand-in marks it so", got.get("msg"), got.get("photo"));
		List<Message> chat = IWI.im.getMessages(ChatHost.key("bob"));
		// The progress message comes first in the chat and the sent link second, so row 0 is the
		// progress row.
		assertTrue(chat.get(0) instanceof ProgressMessage);
		ProgressBar progress = (ProgressBar) row(0).findViewById(R.id.progress_bar);
		assertEquals(100, progress.getMax());
		// A bar at 100 of 100 shows the upload reached its end.
		assertEquals(100, progress.getProgress());
		assertEquals(got.get("msg"), chat.get(1).getMessage());
	}

	/** The gallery's content Uri goes through Photos.upload; bob's link back shows as a picture. */
	@Test
	public void galleryPictureIsSentAndALinkBackShowsThePicture() throws Exception {
		IntentForResult gallery = pick("Gallery");
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		File picture = writePicture(new File(IWI.getInstance().getCacheDir(), "beach.png").getPath());
		// The gallery answers with the content Uri from media.add, not a file path.
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(media.add(picture)));
		// The link ends with the picked file's name, so the upload keeps it.
		String link = linkAtBob().get("photo").toString();
		assertTrue(link.endsWith("beach.png"));

		bob.say("alice", link);
		// Three messages means the progress row, alice's sent link and bob's link back.
		AppHost.until(() -> IWI.im.getMessagesCount(ChatHost.key("bob")) == 3, "bob's link shown");
		assertTrue(IWI.im.getMessages(ChatHost.key("bob")).get(2) instanceof PhotoMessage);
		// The picture in bob's row loads after the message is shown, so this polls until an
		// ImageView holds a bitmap.
		AppHost.until(() -> {
			LinearLayout images = (LinearLayout) row(2).findViewById(R.id.container);
			return images.getChildCount() == 1 && ((ImageView) images.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
		}, "the picture loaded from the stand-in");
	}

	/** Attacher hands Photos a group's id without its ';': the picture must still go to the group. */
	@Test
	public void galleryPictureInAGroupChatGoesToTheGroup() throws Exception {
		gateway.createGroup(ChatHost.PROTO, "g1", "Climbers", "alice", "bob");
		// Groups are keyed with a trailing ';' in the buddy list.
		AppHost.until(() -> IWI.buddyList.getBuddy(ChatHost.key("g1;")) != null, "group listed");
		Util.startChat(home, ChatHost.key("g1;"));
		// startChat starts Home again, and the field now points at that new instance, so pick and
		// row act on the group chat.
		home = AppHost.next(Home.class);
		AppHost.until(() -> home.findViewById(R.id.chat_input) != null, "group chat open");
		IntentForResult gallery = pick("Gallery");
		File picture = writePicture(new File(IWI.getInstance().getCacheDir(), "summit.jpg").getPath());
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(media.add(picture)));
		// The buid bob receives keeps the ';', so the link went to the group and not to a buddy
		// named g1.
		assertEquals("g1;", linkAtBob().get("buid"));
	}

	@Test
	public void fileIsSentAsAPlainLink() throws Exception {
		IntentForResult file = pick("File");
		File notes = new File(IWI.getInstance().getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notes)) {
			out.write("shopping list".getBytes("UTF-8"));
		}
		shadowOf(home).receiveResult(file.intent, Activity.RESULT_OK, new Intent().setData(media.add(notes)));
		Map<String, Object> got = linkAtBob();
		assertTrue(got.get("msg").toString().endsWith("notes.txt"));
		assertFalse(got.containsKey("photo"));
		// The stored name is what follows "<httpBase>/files/" in the link, and gateway.file
		// returns the bytes uploaded under it.
		String name = got.get("msg").toString().substring((gateway.httpBase() + "/files/").length());
		assertEquals("shopping list", new String(gateway.file(name), "UTF-8"));
	}

	/** With nowhere to keep the camera's picture (no storage), Take a picture says so and opens nothing. */
	@Test
	public void noStorageForThePictureSaysSo() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		if (folder.isDirectory()) {
			// File.delete removes only empty folders, so the folder is emptied first.
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
		}
		folder.getParentFile().mkdirs();
		// A plain file now takes the Camera folder's place, so no picture folder can be made
		// there.
		assertTrue(folder.createNewFile());
		// Counting dialogs before the tap lets the last assertion show that no chooser opened.
		int dialogs = ShadowDialog.getShownDialogs().size();
		ChatHost.action(home, "Take a picture");
		assertEquals(home.getString(R.string.card_not_mounted), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** The source picked once becomes the chat's shortcut, which then starts it without asking. */
	@Test
	public void pickedSourceIsRememberedOnTheShortcut() throws Exception {
		pick("Camera");
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The shortcut starts the camera at once, so a new activity-for-result is expected and no
		// dialog.
		home.findViewById(R.id.actions_button_wrapper).performClick();
		IntentForResult again = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.intent.getAction());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void failedUploadSaysSoAndSendsNothing() throws Exception {
		// The upload now goes to a base URL other than the Gateway's, and the test expects it to
		// fail.
		PreferenceManager.getDefaultSharedPreferences(IWI.getInstance()).edit()
				.putString(IwiPreferences.HTTP_BASE_URL, "http://127.0.0.1:1").commit();
		IntentForResult camera = pick("Camera");
		writePicture(pathOf((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AppHost.until(() -> ShadowToast.getLatestToast() != null, "a toast");
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		// One message stays in the chat and nothing reaches the gateway as DATA.
		assertEquals(1, IWI.im.getMessagesCount(ChatHost.key("bob")));
		assertTrue(gateway.received("DATA").isEmpty());
	}

	/** The chat action "Take a picture", then that source in the chooser; returns what it started. */
	private IntentForResult pick(String source) {
		ChatHost.action(home, "Take a picture");
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView sources = chooser.getListView();
		// Every item whose text equals source is clicked, matched by the item's toString.
		for (int i = 0; i < sources.getCount(); i++) {
			if (source.equals(sources.getItemAtPosition(i).toString()))
				sources.performItemClick(null, i, i);
		}
		// Null when the chosen source started nothing.
		return shadowOf(home).getNextStartedActivityForResult();
	}

	private Map<String, Object> linkAtBob() throws Exception {
		// This waits for exactly one DATA event, up to 5 s, so a second event arriving before the
		// check would time it out.
		AppHost.until(() -> bob.events("DATA").size() == 1, "bob gets the link");
		return bob.events("DATA").get(0);
	}

	private android.view.View row(int position) {
		ListView list = (ListView) home.findViewById(R.id.listview);
		// Laying the list out at 480 by 2000 creates its child rows, which getChildAt needs.
		ChatHost.layout(list);
		// the list's first row is its pull-to-refresh header
		return list.getChildAt(position + 1);
	}

	private static String pathOf(Uri uri) {
		try (Cursor c = IWI.getInstance().getContentResolver().query(uri, null, null, null, null)) {
			c.moveToFirst();
			// The path is read from column 0 of the first row the Uri's query returns.
			return c.getString(0);
		}
	}

	private static File writePicture(String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The format follows the extension: "beach.png" is written as PNG and "summit.jpg" as
			// JPEG at quality 90, from a 40 by 30 bitmap.
			bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new File(path);
	}
}
