/*
 * Exercises the accounts screen against a running Gateway. start signs on a Yahoo account alice
 * and an AIM account bob through the app, opens the screen from Home's drawer and keeps its list.
 * Each test acts on one account's row, through its switcher or its long-press menu via choose,
 * then waits for the account's state or the gateway's record. row looks the view up again on each
 * call, after laying the list out.
 */
package com.valdalia.iwi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.AccountsWrapper;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J3: the accounts screen (AccountsWrapper, AccountsFragment) opened from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsScreenTest {

	private Gateway gateway;
	private Account alice;
	private Account bob;
	private Activity screen;
	private ListView list;

	@Before
	public void start() throws Exception {
		gateway = new Gateway();
		gateway.start();
		// The app is pointed at this gateway's socket and HTTP addresses before any sign-on.
		AppHost.start(gateway.socketUrl(), gateway.httpBase());
		AppHost.signOn(Proto.PROTO_YAHOO, "alice", "secret");
		AppHost.signOn(Proto.PROTO_AIM, "bob", "secret");
		alice = IWI.accounts.getAccount("alice", Proto.PROTO_YAHOO);
		bob = IWI.accounts.getAccount("bob", Proto.PROTO_AIM);
		Activity home = AppHost.launch();
		home.findViewById(R.id.home_drawer_accounts).performClick();
		// The drawer item starts the next activity, and the test fails at once if that activity is
		// not AccountsWrapper.
		screen = AppHost.next();
		assertTrue(screen instanceof AccountsWrapper);
		list = (ListView) screen.findViewById(android.R.id.list);
		shadowOf(screen.getApplication()).clearNextStartedActivities();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/** The row of that account, laid out. */
	private View row(Account account) {
		Ui.layout(list);
		// Header rows come before the adapter's rows, and only laid-out children exist. So the
		// child index is the list position less the first visible one: with one header and the
		// account second in the adapter, position 2 is child 2 when the list starts at 0.
		int position = list.getHeaderViewsCount() + IWI.accounts.getAccountAdapter().getPosition(account);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void waitFor(Account account, Account.State state) throws Exception {
		// idleUntil is given a bound of 5000 for the state to change. The failure message names
		// the account and the state it had before the wait began.
		assertTrue(account + " " + account.getState(), AppHost.idleUntil(() -> account.getState() == state, 5000));
	}

	@Test
	public void signOffAndOnOneAndAllThenDelete() throws Exception {
		// The row switcher toggles just that account: alice goes offline at the gateway while bob
		// stays online, and a second press signs her back on.
		row(alice).findViewById(R.id.switcher).performClick();
		waitFor(alice, Account.State.OFFLINE);
		assertFalse(gateway.isOnline("alice", "yahoo"));
		assertTrue(bob.isOnline());
		row(alice).findViewById(R.id.switcher).performClick();
		waitFor(alice, Account.State.ONLINE);
		assertTrue(gateway.isOnline("alice", "yahoo"));

		// The screen's signout button acts on all accounts: the first press signs both off, and
		// the next press signs both back on.
		screen.findViewById(R.id.signout).performClick();
		waitFor(alice, Account.State.OFFLINE);
		waitFor(bob, Account.State.OFFLINE);
		assertFalse(gateway.isOnline("bob", "aim"));
		screen.findViewById(R.id.signout).performClick();
		waitFor(alice, Account.State.ONLINE);
		waitFor(bob, Account.State.ONLINE);

		// Delete asks for confirmation. Once it is confirmed, bob leaves the account manager, the
		// list and the database, and soon after he is no longer online at the gateway.
		choose(bob, R.string.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertNull(IWI.accounts.getAccount("bob", Proto.PROTO_AIM));
		assertEquals(1, list.getCount() - list.getHeaderViewsCount());
		assertFalse(IWI.db.getAllAccounts().contains(bob));
		assertTrue(AppHost.idleUntil(() -> !gateway.isOnline("bob", "aim"), 5000));
	}

	@Test
	public void theMenuOffersWhatTheAccountsStateAllows() throws Exception {
		// The long-press menu offers sign in only for an offline account and sign out only for an
		// online one; choose reports a missing item as false.
		assertFalse(choose(alice, R.string.sign_in));
		assertTrue(choose(alice, R.string.sign_out));
		waitFor(alice, Account.State.OFFLINE);
		assertFalse(choose(alice, R.string.sign_out));
		assertTrue(choose(alice, R.string.sign_in));
		waitFor(alice, Account.State.ONLINE);
		assertTrue(gateway.isOnline("alice", "yahoo"));
	}

	@Test
	public void theIwiAccountLinksTheOthersAndOneIsUnlinkedFromItsMenu() throws Exception {
		// Unlinking is not offered until an IWI account exists. Signing one on links both other
		// accounts and shows the link toast.
		assertFalse(choose(alice, R.string.menu_unlink_account));
		AppHost.signOn(Proto.PROTO_IWI, "carol", "secret");
		assertTrue(AppHost.idleUntil(() -> alice.isLinked() && bob.isLinked(), 5000));
		assertEquals(screen.getString(R.string.link_success), ShadowToast.getTextOfLatestToast());

		// Unlinking from alice's menu unlinks only alice; bob stays linked.
		assertTrue(choose(alice, R.string.menu_unlink_account));
		assertTrue(AppHost.idleUntil(() -> !alice.isLinked(), 5000));
		assertTrue(bob.isLinked());
		assertEquals(screen.getString(R.string.unlink_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void iconPickedFromTheGalleryIsCroppedAndSent() throws Exception {
		assertTrue(choose(alice, R.string.set_account_icon));
		// The second item of the icon dialog opens the gallery; a cancelled pick starts nothing
		// more.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		assertTrue(choose(alice, R.string.set_account_icon));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// A picked PNG leads to a crop request. With no crop activity running, the test writes a
		// PNG to the request's EXTRA_OUTPUT path itself, then returns OK.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(File.createTempFile("picked", ".png")))));

		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		png(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertTrue(AppHost.idleUntil(() -> IWI.accounts.getAccountIconPath(alice) != null, 5000));
		assertEquals(1, gateway.received("set_account_icon").size());
		// The icon path starts with /avatars/, and the rest names the file the gateway received. A
		// PNG file's bytes 1 to 3 read PNG, so the uploaded file is a PNG.
		byte[] icon = gateway.file(IWI.accounts.getAccountIconPath(alice).substring("/avatars/".length()));
		assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));
	}

	private static File png(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Native graphics mode on the class makes compress write real PNG data for a 300 by
			// 200 bitmap.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Long-presses the account's row and picks the menu item of that title; false if the menu lacks it. */
	private boolean choose(Account account, int title) throws Exception {
		row(account).performLongClick();
		AppHost.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(title).equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				AppHost.idle();
				return true;
			}
		}
		// A menu that lacks the item is dismissed, so it does not stay open over the screen for
		// the next step.
		menu.dismiss();
		return false;
	}
}
