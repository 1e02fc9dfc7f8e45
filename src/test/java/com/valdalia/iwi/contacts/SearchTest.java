package com.valdalia.iwi.contacts;

import static com.valdalia.iwi.AppHost.next;
import static com.valdalia.iwi.AppHost.withText;
import static com.valdalia.iwi.contacts.ContactsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.Searchable;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.gateway.Gateway;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** J13: search contacts, and from three letters the IWI directory (J10). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {

	private final Gateway gateway = new Gateway();

	@After
	public void stop() {
		gateway.stop();
	}

	/** The search button, a few letters typed: the matching buddy is listed, and a tap opens his chat. */
	@Test
	public void searchFromContactsThenChat() throws Exception {
		contacts();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.search).performClick();
		Searchable search = next(Searchable.class);
		((EditText) search.findViewById(R.id.search_box)).setText("bo");
		assertTrue(shows(search, "bob", "alice"));
		ListView list = (ListView) search.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(Home.class.getName(), chat.getComponent().getClassName());
		assertEquals("me#aim#bob", chat.getStringExtra("chatKey"));
	}

	/** The system search hands its query over; no query, or an empty one, lists everyone instead of failing. */
	@Test
	public void systemSearchAndEmptyQuery() throws Exception {
		contacts();
		Searchable search = Robolectric.buildActivity(Searchable.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ali")).setup().get();
		assertTrue(shows(search, "alice", "bob"));

		Searchable none = Robolectric.buildActivity(Searchable.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
		assertTrue(shows(none, "alice"));
		assertTrue(shows(none, "bob"));
		((EditText) none.findViewById(R.id.search_box)).setText("");
		assertTrue(shows(none, "bob"));
	}

	/** A name is found by the start of any of its words (after a space, dot or dash), not by its middle. */
	@Test
	public void aliasWordPrefix() throws Exception {
		contacts();
		Map<String, Object> alias = new HashMap<String, Object>();
		alias.put("uid", ME);
		alias.put("proto", AIM);
		alias.put("buddy_name", "mary");
		alias.put("alias", "Mary-Ann");
		gateway.sessionOf(ME, AIM).command("change_buddy_alias", alias);
		Searchable search = Robolectric.buildActivity(Searchable.class).setup().get();
		EditText box = (EditText) search.findViewById(R.id.search_box);
		box.setText("ann");
		assertTrue(shows(search, "Mary-Ann", "alice"));
		box.setText("ary");
		ListView list = (ListView) search.findViewById(android.R.id.list);
		// only the directory's header is left
		assertTrue(until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1));
	}

	/** More, People, three letters: the IWI users so named show under the directory's header, a page more on scrolling to the end; a tap asks for one. */
	@Test
	public void directoryFromMorePopupThenAdd() throws Exception {
		String iwi = Proto.PROTO_IWI.toString();
		signedOn(gateway);
		AppHost.signOn(Proto.PROTO_IWI, "myiwi", "secret");
		gateway.addUser("alice", iwi, "pw");
		for (int i = 0; i <= 20; i++)
			gateway.addUser("bob" + i, iwi, "pw");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.more).performClick();
		clickPopupRow("People");
		Searchable search = next(Searchable.class);
		((EditText) search.findViewById(R.id.search_box)).setText("bob");
		ListView list = (ListView) search.findViewById(android.R.id.list);
		// read from the list's adapter: on a slow machine both pages may be in, and the list scrolled, by the first look
		assertTrue(until(() -> list.getCount() > 2));
		assertEquals("IWI DIRECTORY", list.getItemAtPosition(0).toString());
		assertEquals("bob0", list.getItemAtPosition(1).toString());
		list.setSelection(list.getCount() - 1);
		assertTrue(shows(search, "No more results", "alice"));
		assertTrue(shows(search, "bob20"));
		View bob20 = withText(list, "bob20");
		list.performItemClick(bob20, list.getPositionForView(bob20), 0);
		assertEquals("Contact request sent", ShadowToast.getTextOfLatestToast());
		assertTrue(until(() -> gateway.buddyRequests("bob20", iwi).contains("myiwi")));
	}

	private void contacts() throws Exception {
		signedOn(gateway, "alice", "bob", "mary");
		gateway.makeBuddies(AIM, ME, "alice");
		gateway.makeBuddies(AIM, ME, "bob");
		gateway.makeBuddies(AIM, ME, "mary");
		assertTrue(until(() -> buddy("alice") != null && buddy("bob") != null && buddy("mary") != null));
	}
}
