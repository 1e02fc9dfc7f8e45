/*
 * Shows the current location as a static map image and lets the user choose a nearby place,
 * returning it to the caller. onResume fetches the last known location on a background task,
 * starts a places update service for it and draws the map, then turns continuous updates on or off
 * according to a stored preference. Continuous updates are delivered to broadcast receivers
 * through two pending intents, one active and one passive, while a listener on the best but
 * disabled provider re-requests updates once that provider is enabled. onPause undoes the
 * registrations onResume made. Picking a place from the fragment finishes the activity with the
 * place's name, vicinity and coordinates.
 */
package com.valdalia.iwi.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdalia.iwi.R;
import com.valdalia.iwi.fragments.PlaceListFragment;
import com.valdalia.iwi.location.EclairPlacesUpdateService;
import com.valdalia.iwi.location.ILastLocationFinder;
import com.valdalia.iwi.location.LocationChangedReceiver;
import com.valdalia.iwi.location.LocationUpdateRequester;
import com.valdalia.iwi.location.PassiveLocationChangedReceiver;
import com.valdalia.iwi.location.PlacesConstants;
import com.valdalia.iwi.location.PlacesUpdateService;
import com.valdalia.iwi.location.PlatformSpecificImplementationFactory;
import com.valdalia.iwi.location.SharedPreferenceSaver;
import com.valdalia.iwi.util.GoogleStaticMapsBuilder;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LocationPicker extends IWIActivity implements PlaceListFragment.PlaceHandler {
    private static final String TAG = LocationPicker.class.getSimpleName();
    public static final String LOCATION_UPDATE_ACTION = "LocationUpdateReceiver";

    /**
     * Supplies the last best location and, through the one-shot listener set in onCreate, a later
     * fix.
     */
    protected ILastLocationFinder lastLocationFinder;
    protected LocationUpdateRequester locationUpdateRequester;
    protected SharedPreferenceSaver sharedPreferenceSaver;

    /**
     * Active updates, delivered to LocationChangedReceiver; created in onCreate and used by both
     * request and removal.
     */
    protected PendingIntent locationListenerPendingIntent;
    /**
     * Passive updates, delivered to PassiveLocationChangedReceiver.
     */
    protected PendingIntent locationListenerPassivePendingIntent;

    protected LocationManager locationManager;
    protected PlaceListFragment placeListFragment;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    /**
     * Accuracy or power criteria used both to request updates and to pick the best provider.
     */
    protected Criteria criteria;

    private void setupMapView(Location location) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The screen width, known before the first layout. The height is half of it, e.g. 720
        // wide gives 360 tall, at zoom 16.
        int width = metrics.widthPixels;
        int height = width / 2;
        int zoom = 16;

        // The map is sized to the width and half-height computed above, with a marker at the given
        // coordinates.
        String mapUrl = new GoogleStaticMapsBuilder().setWidthHeightZoom(width, height, zoom).setMarker(location.getLatitude(),
                location.getLongitude()).toString();

        ImageView map = (ImageView)findViewById(R.id.map_view);
        map.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the map image so it does not react to input.
                return true;
            }
        });

        ViewGroup.LayoutParams layoutParams = map.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        map.setLayoutParams(layoutParams);

        // Show map
        ImageLoader.getInstance().displayImage(mapUrl, map);
    }

    private void updateLocation(Location loc) {
        // A null location, e.g. when no last fix exists, leaves the map unchanged.
        if (loc != null) {
            setupMapView(loc);
        }
    }

    protected BroadcastReceiver locProviderDisabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as disabled, and re-requesting lets the criteria pick another
            // provider.
            boolean providerDisabled = !intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
            if (providerDisabled) {
                requestLocationUpdates();
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause; receives
     * "com.valdalia.iwi.LocationUpdateReceiver" broadcasts.
     */
    final BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(PlacesConstants.EXTRA_KEY_LOCATION);
            if (location != null) {
                setupMapView(location);
            }
        }
    };

    protected void disableLocationUpdates() {
        unregisterReceiver(locProviderDisabledReceiver);
        // Both the pending-intent updates and the listener on the inactive best provider are
        // removed.
        locationManager.removeUpdates(locationListenerPendingIntent);
        locationManager.removeUpdates(bestInactiveLocationProviderListener);

        // The last-location lookup is cancelled only when the activity is finishing, not on a
        // plain pause.
        if (isFinishing()) {
            lastLocationFinder.cancel();
        }

        // Passive updates keep running after a pause and stop only when the activity is finishing
        // and the constant allows it.
        if (PlacesConstants.DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT && isFinishing()) {
            locationManager.removeUpdates(locationListenerPassivePendingIntent);
        }
    }

    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            // A fix that arrives after the last-known lookup forces a places refresh.
            updatePlaces(l, PlacesConstants.DEFAULT_RADIUS, true);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    protected void getLocationAndUpdatePlaces(boolean updateWhenLocationChanges) {
        AsyncTask<Void, Void, Void> findLastLocationTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Takes the best fix within MAX_DISTANCE that is newer than now minus
                    // MAX_TIME; it can be null, and updatePlaces and updateLocation both ignore
                    // null.
                    final Location lastKnownLocation = lastLocationFinder.getLastBestLocation(PlacesConstants.MAX_DISTANCE,
                            System.currentTimeMillis() - PlacesConstants.MAX_TIME);
                    updatePlaces(lastKnownLocation, PlacesConstants.DEFAULT_RADIUS, false);
                    // Map views may only be touched on the UI thread, so the map update is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLocation(lastKnownLocation);
                        }
                    });
                } catch (ILastLocationFinder.NoProviderException e) {
                    IWILOG.w(TAG, "no provider available!");
                } catch (IllegalArgumentException e) {
                    IWILOG.w(TAG, e.toString());
                }
                return null;
            }
        };
        findLastLocationTask.execute();

        // Runs at once on the calling thread, without waiting for the background lookup.
        toggleUpdatesWhenLocationChanges(updateWhenLocationChanges);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        placeListFragment = (PlaceListFragment) getSupportFragmentManager().findFragmentById(R.id.places_list_fragment);

        lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
        lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        locationUpdateRequester = PlatformSpecificImplementationFactory.getLocationUpdateRequester(locationManager, alarmManager);
        // Private preference file holding the run-once flag and the follow-location-changes
        // setting.
        prefs = getSharedPreferences(PlacesConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        sharedPreferenceSaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(this);

        prefsEditor.putBoolean(PlacesConstants.SP_KEY_RUN_ONCE, true);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);

        criteria = new Criteria();
        // Fine accuracy when GPS is allowed while visible, otherwise a low power requirement.
        if (PlacesConstants.USE_GPS_WHEN_ACTIVITY_VISIBLE) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }

        Intent activeIntent = new Intent(this, LocationChangedReceiver.class);
        // Both pending intents use request code 0 but target different receiver classes, so they
        // stay distinct; FLAG_UPDATE_CURRENT reuses an existing one.
        locationListenerPendingIntent = PendingIntent.getBroadcast(this, 0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent passiveIntent = new Intent(this, PassiveLocationChangedReceiver.class);
        locationListenerPassivePendingIntent = PendingIntent.getBroadcast(this, 0, passiveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        setTitle(R.string.share_location);
        setActionBarAsBack();
    }

    @Override
    public void onPause() {
        // Stop location updates
        disableLocationUpdates();
        // Pairs with the registration in onResume.
        unregisterReceiver(locationUpdateReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialize last location, and kick off update if "follow location update" is enabled in preferences
        getLocationAndUpdatePlaces(prefs.getBoolean(PlacesConstants.SP_KEY_FOLLOW_LOCATION_CHANGES, true));

        // Matches broadcasts whose action is "com.valdalia.iwi.LocationUpdateReceiver".
        IntentFilter filter = new IntentFilter("com.valdalia.iwi." + LOCATION_UPDATE_ACTION);
        registerReceiver(locationUpdateReceiver, filter);
    }

    protected void requestLocationUpdates() {
        try {
            IntentFilter locIntentFilter = new IntentFilter(PlacesConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
            registerReceiver(locProviderDisabledReceiver, locIntentFilter);

            locationUpdateRequester.requestLocationUpdates(PlacesConstants.MAX_TIME, PlacesConstants.MAX_DISTANCE,
                    criteria, locationListenerPendingIntent);

            locationUpdateRequester.requestPassiveLocationUpdates(PlacesConstants.PASSIVE_MAX_TIME,
                    PlacesConstants.PASSIVE_MAX_DISTANCE, locationListenerPassivePendingIntent);

            // The first call also counts disabled providers and the second only enabled ones; a
            // difference means the best provider is currently off.
            String bestProvider = locationManager.getBestProvider(criteria, false);
            String bestAvailableProvider = locationManager.getBestProvider(criteria, true);

            if (bestProvider != null && !bestProvider.equals(bestAvailableProvider)) {
                // Listening on the disabled best provider lets onProviderEnabled switch to it when
                // the user turns it on.
                locationManager.requestLocationUpdates(bestProvider, 0, 0, bestInactiveLocationProviderListener,
                        getMainLooper());
            }
        } catch (IllegalArgumentException e) {
        	IWILOG.w(TAG, "o provider available!");
            Util.showToast(this, R.string.no_providers, Toast.LENGTH_LONG);
        }
    }

    /**
     * Only onProviderEnabled acts; it re-runs requestLocationUpdates so the better provider is
     * picked up.
     */
    protected LocationListener bestInactiveLocationProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {

        };

        @Override
        public void onProviderDisabled(String s) {
        };

        @Override
        public void onProviderEnabled(String s) {
            requestLocationUpdates();
        };

        @Override
        public void onStatusChanged(String s, int i, Bundle b) {
        };
    };

    protected void toggleUpdatesWhenLocationChanges(boolean updateWhenLocationChanges) {
        // The choice is saved first, so the next onResume reads it back.
        prefsEditor.putBoolean(PlacesConstants.SP_KEY_FOLLOW_LOCATION_CHANGES, updateWhenLocationChanges);
        sharedPreferenceSaver.savePreferences(prefsEditor, true);

        if (updateWhenLocationChanges) {
            requestLocationUpdates();
        } else {
            disableLocationUpdates();
        }
    }

    protected void updatePlaces(Location l, int radius, boolean forceRefresh) {
        if (l != null) {
            Intent updateServiceIntent;
            // The constant picks which update service class receives the request.
            if (PlacesConstants.SUPPORTS_ECLAIR) {
                updateServiceIntent = new Intent(this, EclairPlacesUpdateService.class);
            } else {
                updateServiceIntent = new Intent(this, PlacesUpdateService.class);
            }
            updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION, l);
            updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_RADIUS, radius);
            updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_FORCEREFRESH, forceRefresh);
            startService(updateServiceIntent);
        }
    }

    @Override
    public void onPlaceSelected(String name, String vicinity, double lat, double lng) {
        Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("vicinity", vicinity);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        // Echoes the caller's "key" extra unchanged so the caller can match the result to its
        // request.
        intent.putExtra("key", getIntent().getStringExtra("key"));

        setResult(RESULT_OK, intent);

        finish();
    }
}
