package com.valdalia.iwi.location;

import android.os.Build;

import com.valdalia.iwi.activities.LocationPicker;

/**
 * Settings, keys and actions of the location picker and its nearby places lookup.
 *
 * The places lookup: GET <HTTP base>/places/nearby?lat=<lat>&lng=<lng>&radius=<metres>, where the
 * HTTP base is IwiPreferences.getAddress(IwiPreferences.HTTP_BASE_URL, Constants.REST_RPC_POST_URL).
 * It answers
 *   {"results":[{"name":"Cafe","vicinity":"1 Main St","lat":52.37,"lng":4.89}, ...]}
 *
 * PlacesUpdateService keeps the last "results" array, as JSON text, under SP_KEY_PLACES in the
 * SHARED_PREFERENCE_FILE preferences, then sends PLACES_UPDATED_ACTION through the
 * LocalBroadcastManager with the same JSON text in EXTRA_KEY_PLACES.
 */
public class PlacesConstants {

	public static final String EXTRA_KEY_LOCATION = "location";
	public static final String EXTRA_KEY_RADIUS = "radius";
	public static final String EXTRA_KEY_FORCEREFRESH = "force_refresh";
	public static final String EXTRA_KEY_PLACES = "places";

	/** Sent when the provider giving the active updates is turned off. */
	public static final String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "com.valdalia.iwi.active_location_update_provider_disabled";
	/** Sent with EXTRA_KEY_LOCATION on each new fix; LocationPicker listens for it. */
	public static final String LOCATION_UPDATED_ACTION = "com.valdalia.iwi." + LocationPicker.LOCATION_UPDATE_ACTION;
	/** Sent (locally) with EXTRA_KEY_PLACES after each places lookup. */
	public static final String PLACES_UPDATED_ACTION = "com.valdalia.iwi.PlacesUpdated";

	public static final String PLACES_NEARBY_PATH = "/places/nearby";

	public static final String SHARED_PREFERENCE_FILE = "IWIPlaces";
	public static final String SP_KEY_RUN_ONCE = "SP_KEY_RUN_ONCE";
	public static final String SP_KEY_FOLLOW_LOCATION_CHANGES = "SP_KEY_FOLLOW_LOCATION_CHANGES";
	public static final String SP_KEY_PLACES = "SP_KEY_PLACES";
	public static final String SP_KEY_LAST_LIST_UPDATE_TIME = "SP_KEY_LAST_LIST_UPDATE_TIME";
	public static final String SP_KEY_LAST_LIST_UPDATE_LAT = "SP_KEY_LAST_LIST_UPDATE_LAT";
	public static final String SP_KEY_LAST_LIST_UPDATE_LNG = "SP_KEY_LAST_LIST_UPDATE_LNG";

	/** Radius of the places lookup in metres. */
	public static final int DEFAULT_RADIUS = 150;
	/** A fix or a lookup within this many metres and MAX_TIME ms still holds. */
	public static final int MAX_DISTANCE = DEFAULT_RADIUS / 2;
	public static final long MAX_TIME = 15 * 60 * 1000;
	/** Passive updates come at most this often and this far apart. */
	public static final int PASSIVE_MAX_DISTANCE = MAX_DISTANCE;
	public static final long PASSIVE_MAX_TIME = MAX_TIME;

	public static final boolean USE_GPS_WHEN_ACTIVITY_VISIBLE = true;
	public static final boolean DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT = true;

	public static final boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	public static final boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	public static final boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
}
