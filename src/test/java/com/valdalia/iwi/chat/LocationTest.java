/*
 * Tests the location picker opened from a chat against a fresh Gateway, feeding positions through
 * the LocationManager's Robolectric shadow and checking what the gateway's HTTP side recorded
 * under "staticmap" and "places/nearby". Setup signs alice on with bob, opens bob's chat on Home
 * and keeps the LocationManager. Each picker test opens LocationPicker through the chat's "Share
 * location" action and builds it from the captured intent. Places lookups go through
 * EclairPlacesUpdateService, which Robolectric does not run by itself. runPlacesLookups drains the
 * queued service starts and runs the matching ones, while lookUp runs the service directly with a
 * chosen position and force flag.
 */
package com.valdalia.iwi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valdalia.iwi.AppHost;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.LocationPicker;
import com.valdalia.iwi.gateway.Gateway;
import com.valdalia.iwi.location.EclairPlacesUpdateService;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * J9: the location picker from the chat actions: the map and the nearby places from the
 * stand-in's HTTP side around the fix the location manager gives, and a picked place sent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocationTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Gateway and its
	 * own record of received requests.
	 */
	private final Gateway gateway = new Gateway();
	private Home home;
	private LocationManager locations;

	@Before
	public void chatWithBob() throws Exception {
		gateway.start();
		ChatHost.alice(gateway, "bob");
		home = AppHost.home();
		ChatHost.openChat(home, "bob");
		// Tests inject positions through this manager's shadow with simulateLocation and disable
		// its providers there.
		locations = (LocationManager) IWI.getInstance().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void pickedNearbyPlaceIsSentToBob() throws Exception {
		// Given before the picker exists, so this is already the latest position when setup()
		// runs.
		shadowOf(locations).simulateLocation(fix(52.37, 4.89, 0));
		IntentForResult request = openPicker();
		ActivityController<LocationPicker> picker = Robolectric.buildActivity(LocationPicker.class, request.intent).setup();
		// The map is requested in the background, so wait until the gateway has recorded at least
		// one request; lastMap would throw on an empty list.
		AppHost.until(() -> !lookups("staticmap").isEmpty(), "map asked for");
		// The center is latitude,longitude with six decimals, so 52.37 and 4.89 become
		// "52.370000,4.890000".
		assertEquals("52.370000,4.890000", lastMap().get("center"));
		// as wide as the screen, half as high
		int width = picker.get().getResources().getDisplayMetrics().widthPixels;
		// Integer division: a 480-pixel screen gives "480x240", and an odd 481 gives "481x240".
		assertEquals(width + "x" + width / 2, lastMap().get("size"));
		// A BitmapDrawable in the map view means the gateway's image reply was decoded and set.
		AppHost.until(() -> ((ImageView) picker.get().findViewById(R.id.map_view)).getDrawable() instanceof BitmapDrawable, "map shown");
		// The picker only queues the service start, so the lookups run here.
		runPlacesLookups();
		ListView places = (ListView) picker.get().findViewById(android.R.id.list);
		// With this position the gateway's answer is expected to give exactly eight rows.
		AppHost.until(() -> places.getCount() == 8, "places listed");

		// Clicks the third row (position 2, id 2) with no view, so the click depends only on
		// position and id.
		places.performItemClick(null, 2, 2);
		assertTrue(picker.get().isFinishing());
		Intent result = shadowOf(picker.get()).getResultIntent();
		// Robolectric does not pass results between activities, so the picker's code and intent go
		// to Home as the answer to the request it started.
		shadowOf(home).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(), result);
		String text = ((EditText) home.findViewById(R.id.chat_input)).getText().toString();
		// The expected input is the place name, the vicinity extra and a map query link, one per
		// line. %n is the platform line separator, and Locale.US keeps the decimal point in the
		// ten-place coordinates.
		assertEquals(String.format(java.util.Locale.US, "City Park%n%s%nmaps.google.com/?q=%.10f,%.10f",
				result.getStringExtra("vicinity"), result.getDoubleExtra("lat", 0), result.getDoubleExtra("lng", 0)), text);
		// Beyond the exact match, the text must hold "m E", which this position and the picked
		// place are expected to produce.
		assertTrue(text.contains("m E"));
		home.findViewById(R.id.chat_send).performClick();
		// Sending is asynchronous, so wait for exactly one entry in bob's history.
		AppHost.until(() -> gateway.history("bob", ChatHost.PROTO).size() == 1, "bob gets the place");
		assertEquals(text, gateway.history("bob", ChatHost.PROTO).get(0).get(0));
	}

	/** A new fix while the picker is open moves the map there and looks up the places there. */
	@Test
	public void newFixMovesTheMapAndThePlaces() throws Exception {
		shadowOf(locations).simulateLocation(fix(52.37, 4.89, 0));
		ActivityController<LocationPicker> picker = Robolectric.buildActivity(LocationPicker.class, openPicker().intent).setup();
		AppHost.until(() -> !lookups("staticmap").isEmpty(), "map asked for");
		runPlacesLookups();
		// The second position is hundreds of kilometres away and stamped 20 minutes (1,200,000 ms)
		// later on both clocks, so it counts as newer than the first.
		shadowOf(locations).simulateLocation(fix(48.85, 2.35, 20 * 60 * 1000));
		AppHost.until(() -> "48.850000,2.350000".equals(lastMap().get("center")), "map moved");
		runPlacesLookups();
		// Two lookups in total, one for each position.
		assertEquals(2, lookups("places/nearby").size());
		// The lookup's latitude is recorded unpadded ("48.85"), unlike the six-decimal map center.
		assertEquals("48.85", lookups("places/nearby").get(1).get("lat"));
		picker.pause();
	}

	/** A lookup within MAX_TIME and MAX_DISTANCE of the last one is not made again, unless forced. */
	@Test
	public void recentPlacesNearbyAreNotLookedUpAgainUnlessForced() throws Exception {
		lookUp(fix(52.37, 4.89, 0), false);
		// About 0.0002° north (roughly 22 m) at the same time, so the service skips this lookup
		// and the count stays at one.
		lookUp(fix(52.3702, 4.8901, 0), false);
		assertEquals(1, lookups("places/nearby").size());
		// The same position with force_refresh set is looked up anyway, which makes two.
		lookUp(fix(52.3702, 4.8901, 0), true);
		// About 0.03° north (roughly 3 km) is far enough to be looked up without force, which
		// makes three.
		lookUp(fix(52.40, 4.89, 0), false);
		assertEquals(3, lookups("places/nearby").size());
	}

	@Test
	public void noProviderSaysSoAndThePickerClosesCleanly() throws Exception {
		// Every provider is turned off, so the picker gets no position from any of them.
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setProviderEnabled(provider, false);
		ActivityController<LocationPicker> picker = Robolectric.buildActivity(LocationPicker.class, openPicker().intent).setup();
		assertEquals("No location provider is turned on", ShadowToast.getTextOfLatestToast());
		// Runs the whole teardown. The test only needs it to finish without throwing.
		picker.pause().stop().destroy();
		// Without a position no places lookup is ever made.
		assertTrue(lookups("places/nearby").isEmpty());
	}

	private IntentForResult openPicker() {
		ChatHost.action(home, "Share location");
		// Home starts the picker for a result. Robolectric only records this, so the intent is
		// taken from the queue.
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LocationPicker.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	/** Runs the places lookups the app started, as Android would run the service. */
	private void runPlacesLookups() throws Exception {
		// A real-time pause lets background work queue its service starts before the queue is
		// drained.
		Thread.sleep(200);
		Intent started;
		// Drains every started service. Starts for other services are dropped without running.
		while ((started = shadowOf(IWI.getInstance()).getNextStartedService()) != null) {
			if (EclairPlacesUpdateService.class.getName().equals(started.getComponent().getClassName()))
				Robolectric.buildIntentService(EclairPlacesUpdateService.class, started).create().handleIntent();
		}
		// The condition is always true, so this only makes AppHost.until's single pass before it
		// returns.
		AppHost.until(() -> true, "idle");
	}

	/**
	 * Runs handleIntent on the calling thread with the given position and force flag, so tests can
	 * count lookups right after it returns.
	 */
	private void lookUp(Location at, boolean force) throws Exception {
		Intent intent = new Intent(IWI.getInstance(), EclairPlacesUpdateService.class)
				.putExtra("location", at).putExtra("force_refresh", force);
		Robolectric.buildIntentService(EclairPlacesUpdateService.class, intent).create().handleIntent();
	}

	/**
	 * Most recent map request. It throws IndexOutOfBoundsException when none was recorded, so
	 * callers wait first.
	 */
	private Map<String, Object> lastMap() {
		List<Map<String, Object>> maps = lookups("staticmap");
		return maps.get(maps.size() - 1);
	}

	private List<Map<String, Object>> lookups(String path) {
		return gateway.received(path);
	}

	/**
	 * later (ms) moves both the wall-clock time and the elapsed-realtime nanos (ms × 1,000,000).
	 * The GPS provider and 10 m accuracy are the same for every position.
	 */
	private static Location fix(double lat, double lng, long later) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis() + later);
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + later * 1000000L);
		return l;
	}
}
