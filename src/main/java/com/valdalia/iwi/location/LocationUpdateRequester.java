package com.valdalia.iwi.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * Asks the LocationManager for active updates from the provider best meeting a criteria, and for
 * passive updates (fixes other apps asked for), both delivered to PendingIntents. Before Froyo,
 * which has no passive provider, the passive PendingIntent is fired by an inexact alarm instead.
 */
public class LocationUpdateRequester {

	protected final LocationManager locationManager;
	protected final AlarmManager alarmManager;

	public LocationUpdateRequester(LocationManager locationManager, AlarmManager alarmManager) {
		this.locationManager = locationManager;
		this.alarmManager = alarmManager;
	}

	/**
	 * Throws IllegalArgumentException when no enabled provider meets the criteria.
	 */
	public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent) {
		if (PlacesConstants.SUPPORTS_GINGERBREAD) {
			locationManager.requestLocationUpdates(minTime, minDistance, criteria, pendingIntent);
		} else {
			locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), minTime, minDistance, pendingIntent);
		}
	}

	public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent) {
		if (PlacesConstants.SUPPORTS_FROYO) {
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, pendingIntent);
		} else {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + minTime, minTime, pendingIntent);
		}
	}
}
