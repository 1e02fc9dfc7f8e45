package com.valdalia.iwi.location;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;

/**
 * Hands out the location helpers; each one picks its way of working by the platform level.
 */
public class PlatformSpecificImplementationFactory {

	public static ILastLocationFinder getLastLocationFinder(Context context) {
		return new LastLocationFinder(context);
	}

	public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager, AlarmManager alarmManager) {
		return new LocationUpdateRequester(locationManager, alarmManager);
	}

	public static SharedPreferenceSaver getSharedPreferenceSaver(Context context) {
		return new SharedPreferenceSaver(context);
	}
}
