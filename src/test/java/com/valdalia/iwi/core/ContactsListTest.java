/*
 * Drives Home's contacts tab against a local Gateway whose sessions sign buddies on and off, and
 * checks the tab's grouping by comparing a string rendering of its expandable list. Each test gets
 * a Gateway created and started in start(), and AppHost is started with that gateway's socket and
 * HTTP addresses before any activity is built. groups() flattens the adapter into an ordered map,
 * and shows() polls that map until it matches, so presence changes that arrive later are waited
 * for rather than sampled once. The last test skips the screen and uses the friends content
 * provider directly through a ContentResolver.
 */
package com.valdalia.iwi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.gateway.Session;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.providers.FriendsProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

/** J4: Home's contacts tab, filled from the stand-in's buddy list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsListTest {

	/**
	 * Created anew in start() for each test, so the buddy lists and sessions of one test do not
	 * carry into the next.
	 */
	private Gateway gateway;

	@Before
	public void start() throws Exception {
		gateway = new Gateway();
		gateway.start();
		// AppHost is started only after the gateway is running, and with its addresses, so the app
		// connects to this test's server.
		AppHost.start(gateway.socketUrl(), gateway.httpBase());
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/** Group name to the buids it lists; a name ends with "+" when the group is expanded. */
	static Map<String, List<String>> groups(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			Object group = adapter.getGroup(g);
			// A group that is not a Cursor is labelled "chats". For cursor groups, column 1 holds
			// the group name, giving keys such as "Buddies" or "Offline".
			String name = group instanceof Cursor ? ((Cursor) group).getString(1) : "chats";
			List<String> children = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				Object child = adapter.getChild(g, c);
				// Cursor children are turned into their buid through Buddy.fromCursor, and any
				// other child is stringified.
				children.add(child instanceof Cursor ? Buddy.fromCursor((Cursor) child).buid : String.valueOf(child));
			}
			// Example: an expanded Buddies group with bob and a collapsed Offline group with carl
			// render as {Buddies+=[bob], Offline=[carl]}. The LinkedHashMap keeps the adapter's
			// order, so the comparison also checks the order of the groups.
			out.put(name + (list.isGroupExpanded(g) ? "+" : ""), children);
		}
		return out;
	}

	static boolean shows(ExpandableListView list, String expected) throws Exception {
		// Lets the app run for up to 8000 ms until the rendering equals the expected string, and
		// returns the result. Callers pass groups(list).toString() as the assertion message, so a
		// failure shows the state last seen.
		return AppHost.idleUntil(() -> groups(list).toString().equals(expected), 8000);
	}

	@Test
	public void buddiesArriveGroupedPresenceShowsAndCollapsedGroupsStay() throws Exception {
		// bob stays online and his Session is kept so he can be signed off later. carl signs on
		// and straight off, so he starts as offline.
		Session bob = gateway.signOn("bob", "yahoo", "pw");
		gateway.signOn("carl", "yahoo", "pw").signOffAll();
		AppHost.signOn(Proto.PROTO_YAHOO, "alice", "secret");
		gateway.makeBuddies("yahoo", "alice", "bob");
		gateway.makeBuddies("yahoo", "alice", "carl");
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		ExpandableListView list = (ExpandableListView) controller.get().findViewById(android.R.id.list);
		assertTrue(groups(list).toString(), shows(list, "{Buddies+=[bob], Offline=[carl]}"));

		// Once carl is online, both buddies are in Buddies and the Offline group is gone rather
		// than shown empty.
		gateway.signOn("carl", "yahoo", "pw");
		assertTrue(groups(list).toString(), shows(list, "{Buddies+=[bob, carl]}"));
		bob.signOffAll();
		assertTrue(groups(list).toString(), shows(list, "{Buddies+=[carl], Offline=[bob]}"));

		// An unmeasured ListView has no child views, so the list is laid out before getChildAt is
		// used.
		Ui.layout(list);
		int header = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0));
		// The header's flat position minus the first visible position gives its child index.
		// Clicking a group header toggles it, here collapsing Buddies.
		list.performItemClick(list.getChildAt(header - list.getFirstVisiblePosition()), header, 0);
		assertFalse(list.isGroupExpanded(0));
		// The first Home is torn down and a new one is built. The final check shows that Buddies
		// stays collapsed in the new activity while its contents still follow presence.
		controller.pause().stop().destroy();
		list = (ExpandableListView) Robolectric.buildActivity(Home.class).setup().get().findViewById(android.R.id.list);
		assertTrue(groups(list).toString(), shows(list, "{Buddies=[carl], Offline=[bob]}"));
	}

	@Test
	public void anAccountSignedOffTakesItsBuddiesOffTheList() throws Exception {
		gateway.signOn("bob", "yahoo", "pw");
		gateway.signOn("dora", "aim", "pw");
		AppHost.signOn(Proto.PROTO_YAHOO, "alice", "secret");
		AppHost.signOn(Proto.PROTO_AIM, "ann", "secret");
		gateway.makeBuddies("yahoo", "alice", "bob");
		gateway.makeBuddies("aim", "ann", "dora");
		ExpandableListView list = (ExpandableListView) Robolectric.buildActivity(Home.class).setup().get().findViewById(android.R.id.list);
		// Buddies from the yahoo and aim accounts are listed together in the one Buddies group.
		assertTrue(groups(list).toString(), shows(list, "{Buddies+=[bob, dora]}"));

		// Signing off the yahoo account removes only bob. Relogging in the same Account brings him
		// back without the test signing anything on.
		IWI.accounts.signOff(IWI.accounts.getAccount("alice", Proto.PROTO_YAHOO));
		assertTrue(groups(list).toString(), shows(list, "{Buddies+=[dora]}"));
		IWI.accounts.relogin(IWI.accounts.getAccount("alice", Proto.PROTO_YAHOO));
		assertTrue(groups(list).toString(), shows(list, "{Buddies+=[bob, dora]}"));
	}

	/** The friends store: a new row's URI reads it back, a group's URI gives that group alone, a failed update leaves no transaction open. */
	@Test
	public void friendsStoreRowsGroupsAndAFailedUpdate() throws Exception {
		// The application's resolver routes these calls to FriendsProvider as the app registers
		// it.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri bob = resolver.insert(FriendColumns.FRIENDS_URI, friend("bob", "Buddies"));
		Uri carl = resolver.insert(FriendColumns.FRIENDS_URI, friend("carl", "Work"));
		// A single-row URI, as returned by insert, reports the item MIME type.
		assertEquals(FriendColumns.CONTENT_ITEM_TYPE, resolver.getType(bob));
		try (Cursor row = resolver.query(bob, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("bob", row.getString(row.getColumnIndex("buid")));
		}
		// The groups URI is built with the id parsed from carl's row URI, and it must yield
		// exactly one group row, with the group name in column 1.
		Uri work = ContentUris.withAppendedId(FriendColumns.GROUPS_URI, ContentUris.parseId(carl));
		try (Cursor groups = resolver.query(work, FriendColumns.GROUPS_PROJECTION, null, null, null)) {
			assertEquals(1, groups.getCount());
			groups.moveToFirst();
			assertEquals("Work", groups.getString(1));
		}

		ContentValues clash = new ContentValues();
		clash.put("buid", "bob");
		try {
			// Renaming carl to bob breaks a uniqueness rule on buid, which surfaces as
			// SQLiteConstraintException.
			resolver.update(FriendColumns.FRIENDS_URI, clash, "buid=?", new String[] {"carl"});
			fail("carl renamed to bob, who is there already");
		} catch (SQLiteConstraintException expected) {
		}
		// Reaches into the provider instance to check that the failed update left no transaction
		// open on its writable database.
		SQLiteOpenHelper store = ((FriendsProvider) resolver.acquireContentProviderClient(FriendsProvider.AUTHORITY).getLocalContentProvider()).getDatabaseHelper();
		assertFalse(store.getWritableDatabase().inTransaction());
	}

	/**
	 * Values for one friend row of alice's yahoo account. buid names the buddy and blist the group
	 * the buddy is listed under.
	 */
	private static ContentValues friend(String buid, String list) {
		ContentValues v = new ContentValues();
		v.put("auid", "alice");
		v.put("proto", "yahoo");
		v.put("buid", buid);
		v.put("blist", list);
		return v;
	}
}
