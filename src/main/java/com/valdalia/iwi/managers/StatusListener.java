package com.valdalia.iwi.managers;

/**
 * Status casts each of its listeners to this type, so they must implement it.
 */
public interface StatusListener extends Listener {
	/**
	 * Called when the status of this account changes
	 */
	public void onStatusChanged();
}
