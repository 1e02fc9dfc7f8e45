/*
 * Runs places lookups one intent at a time on the IntentService worker thread, and skips a lookup
 * when the stored answer is recent and near enough. A lookup fetches the server's JSON, keeps the
 * results array with its time and position in private preferences, and broadcasts the array
 * locally. That stored time and position are what the next intent's check compares against.
 */
package com.valdalia.iwi.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.IWILOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the places near the location in EXTRA_KEY_LOCATION, within EXTRA_KEY_RADIUS metres,
 * unless a lookup made less than MAX_TIME ago within MAX_DISTANCE of it still holds
 * (EXTRA_KEY_FORCEREFRESH looks up anyway). The answer is kept and announced as PlacesConstants
 * describes, for PlaceListFragment.
 */
public class PlacesUpdateService extends IntentService {
	private static final String TAG = PlacesUpdateService.class.getSimpleName();

	public PlacesUpdateService() {
		super(TAG);
	}

	/**
	 * Starts the service fitting the platform for a lookup around location.
	 */
	static void requestPlaces(Context context, Location location, boolean forceRefresh) {
		// On Eclair and later the subclass is started, so an intent cut short by the service being
		// killed is delivered again.
		Intent updateServiceIntent = new Intent(context,
				PlacesConstants.SUPPORTS_ECLAIR ? EclairPlacesUpdateService.class : PlacesUpdateService.class);
		updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION, location);
		updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_RADIUS, PlacesConstants.DEFAULT_RADIUS);
		updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_FORCEREFRESH, forceRefresh);
		context.startService(updateServiceIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Location location = intent.getParcelableExtra(PlacesConstants.EXTRA_KEY_LOCATION);
		int radius = intent.getIntExtra(PlacesConstants.EXTRA_KEY_RADIUS, PlacesConstants.DEFAULT_RADIUS);
		boolean forceRefresh = intent.getBooleanExtra(PlacesConstants.EXTRA_KEY_FORCEREFRESH, false);

		SharedPreferences prefs = getSharedPreferences(PlacesConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (!forceRefresh && prefs.contains(PlacesConstants.SP_KEY_PLACES)) {
			// The Long.MIN_VALUE default keeps the time test below false if no time was ever
			// stored.
			long lastTime = prefs.getLong(PlacesConstants.SP_KEY_LAST_LIST_UPDATE_TIME, Long.MIN_VALUE);
			Location lastLocation = new Location(TAG);
			lastLocation.setLatitude(prefs.getFloat(PlacesConstants.SP_KEY_LAST_LIST_UPDATE_LAT, 0));
			lastLocation.setLongitude(prefs.getFloat(PlacesConstants.SP_KEY_LAST_LIST_UPDATE_LNG, 0));

			// Example: a lookup stored 10 minutes ago 40 m away is reused; at 16 minutes old, or
			// 80 m away, a new lookup is made.
			if (lastTime > System.currentTimeMillis() - PlacesConstants.MAX_TIME
					&& lastLocation.distanceTo(location) < PlacesConstants.MAX_DISTANCE) {
				IWILOG.i(TAG, "places near this location are recent, no lookup");
				return;
			}
		}

		String url = IwiPreferences.getAddress(IwiPreferences.HTTP_BASE_URL, Constants.REST_RPC_POST_URL)
				+ PlacesConstants.PLACES_NEARBY_PATH
				+ "?lat=" + location.getLatitude()
				+ "&lng=" + location.getLongitude()
				+ "&radius=" + radius;

		try {
			// A body that is not JSON, or that lacks a "results" array, raises JSONException
			// before anything is stored.
			JSONArray results = new JSONObject(get(url)).getJSONArray("results");
			String places = results.toString();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PlacesConstants.SP_KEY_PLACES, places);
			editor.putLong(PlacesConstants.SP_KEY_LAST_LIST_UPDATE_TIME, System.currentTimeMillis());
			// The position is stored as a float, which keeps about seven digits, far finer than
			// the MAX_DISTANCE used by the next check.
			editor.putFloat(PlacesConstants.SP_KEY_LAST_LIST_UPDATE_LAT, (float) location.getLatitude());
			editor.putFloat(PlacesConstants.SP_KEY_LAST_LIST_UPDATE_LNG, (float) location.getLongitude());
			// Saved without asking for a backup.
			PlatformSpecificImplementationFactory.getSharedPreferenceSaver(this).savePreferences(editor, false);

			Intent placesIntent = new Intent(PlacesConstants.PLACES_UPDATED_ACTION);
			placesIntent.putExtra(PlacesConstants.EXTRA_KEY_PLACES, places);
			LocalBroadcastManager.getInstance(this).sendBroadcast(placesIntent);
		} catch (IOException e) {
			// Failures are only logged; the stored answer and its time stay as they were, so the
			// next request is checked against them again.
			IWILOG.w(TAG, "places lookup failed: " + e);
		} catch (JSONException e) {
			IWILOG.w(TAG, "places answer unreadable: " + e);
		}
	}

	/**
	 * Returns the whole response body decoded as UTF-8. getInputStream throws IOException on a
	 * failed connection or an error status, and the finally block disconnects in every case.
	 */
	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
