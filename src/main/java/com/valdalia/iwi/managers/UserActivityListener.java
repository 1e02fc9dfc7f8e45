/*
 * Callback invoked on each activity that UserActivity records.
 */
package com.valdalia.iwi.managers;

public interface UserActivityListener extends Listener {

	public void onActivity();
}
