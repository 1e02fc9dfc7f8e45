/*
 * Chooses a last known fix from every provider the LocationManager knows. When that fix is too old
 * or too rough and a listener is set, it asks the best enabled coarse provider for one more fix.
 * singleUpdateListener passes that fix to the listener set by setChangedLocationListener and then
 * unregisters itself; cancel unregisters it early.
 */
package com.valdalia.iwi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * ILastLocationFinder over the LocationManager's last known fixes of every provider.
 */
public class LastLocationFinder implements ILastLocationFinder {

	protected final LocationManager locationManager;
	protected final Criteria criteria;
	protected LocationListener locationListener;

	/**
	 * Takes the one fresh fix, hands it on and stops listening.
	 */
	protected LocationListener singleUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (locationListener != null && location != null) {
				locationListener.onLocationChanged(location);
			}
			// Unregistering on the first callback is what limits the request to a single fix;
			// without it, updates would keep coming at the 0 ms / 0 m rate asked for.
			locationManager.removeUpdates(singleUpdateListener);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LastLocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A rough fix is enough to refresh the map and the places.
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	}

	@Override
	public Location getLastBestLocation(int minDistance, long minTime) throws NoProviderException {
		List<String> enabledProviders = locationManager.getProviders(true);
		// Only enabled providers are counted here, but the scan below reads every provider's last
		// fix, including disabled ones.
		if (enabledProviders.isEmpty()) {
			throw new NoProviderException("no location provider enabled");
		}

		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				// Example with minTime 15 minutes ago: an old fix is kept first, then a
				// 2-minute-old fix of 40 m replaces it, and a 1-minute-old fix of 20 m replaces
				// that one.
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time <= minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					// Nothing recent yet: keep the newest old fix.
					bestResult = location;
					bestTime = time;
				}
			}
		}

		// bestAccuracy stays Float.MAX_VALUE when no recent fix was found, so an old or missing
		// result always asks for a fresh fix.
		if (locationListener != null && (bestTime <= minTime || bestAccuracy > minDistance)) {
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, Looper.getMainLooper());
			}
		}

		return bestResult;
	}

	@Override
	public void setChangedLocationListener(LocationListener l) {
		locationListener = l;
	}

	@Override
	public void cancel() {
		locationManager.removeUpdates(singleUpdateListener);
	}
}
