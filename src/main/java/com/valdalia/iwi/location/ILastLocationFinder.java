package com.valdalia.iwi.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Finds the best last known location, and asks for one fresh fix when that is too old or too
 * rough.
 */
public interface ILastLocationFinder {

	/**
	 * Thrown when the device has no location provider turned on.
	 */
	public static class NoProviderException extends Exception {
		public NoProviderException(String message) {
			super(message);
		}
	}

	/**
	 * The most accurate last known fix newer than minTime, else the newest one, or null. When it
	 * is older than minTime or less accurate than minDistance metres, one fresh fix is asked for
	 * and handed to the changed-location listener.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) throws NoProviderException;

	public void setChangedLocationListener(LocationListener l);

	/**
	 * Stops waiting for the fresh fix.
	 */
	public void cancel();
}
