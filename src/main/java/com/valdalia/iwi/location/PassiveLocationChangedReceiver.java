package com.valdalia.iwi.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.valdalia.iwi.util.IWILOG;

/**
 * Gets the passive location updates (fixes other apps asked for) and keeps the nearby places
 * current with them. Without a fix in the intent (the pre-Froyo alarm) the best last known fix
 * is used.
 */
public class PassiveLocationChangedReceiver extends BroadcastReceiver {
	private static final String TAG = PassiveLocationChangedReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = null;

		if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
		} else {
			try {
				location = PlatformSpecificImplementationFactory.getLastLocationFinder(context)
						.getLastBestLocation(PlacesConstants.MAX_DISTANCE, System.currentTimeMillis() - PlacesConstants.MAX_TIME);
			} catch (ILastLocationFinder.NoProviderException e) {
				IWILOG.w(TAG, "no provider available!");
			}
		}

		if (location != null) {
			IWILOG.i(TAG, "passive location changed");
			PlacesUpdateService.requestPlaces(context, location, false);
		}
	}
}
