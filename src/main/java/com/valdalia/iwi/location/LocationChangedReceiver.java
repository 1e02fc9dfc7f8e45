package com.valdalia.iwi.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.valdalia.iwi.util.IWILOG;

/**
 * Gets the active location updates LocationPicker asks for. A new fix is broadcast to the picker
 * (its map) and starts a places lookup around it; the provider being turned off is broadcast as
 * ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED, so the picker asks another provider.
 */
public class LocationChangedReceiver extends BroadcastReceiver {
	private static final String TAG = LocationChangedReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
			if (!intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true)) {
				IWILOG.i(TAG, "active location provider disabled");
				Intent providerDisabledIntent = new Intent(PlacesConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
				providerDisabledIntent.setPackage(context.getPackageName());
				providerDisabledIntent.putExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
				context.sendBroadcast(providerDisabledIntent);
			}
		}

		if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			IWILOG.i(TAG, "active location changed");

			Intent locationIntent = new Intent(PlacesConstants.LOCATION_UPDATED_ACTION);
			locationIntent.setPackage(context.getPackageName());
			locationIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION, location);
			context.sendBroadcast(locationIntent);

			PlacesUpdateService.requestPlaces(context, location, false);
		}
	}
}
