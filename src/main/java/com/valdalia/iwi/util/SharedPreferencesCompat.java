package com.valdalia.iwi.util;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Saves preference edits without blocking the caller where the platform allows it.
 */
public final class SharedPreferencesCompat {

	private SharedPreferencesCompat() {
	}

	/**
	 * Editor.apply (API 9 and up) writes to disk in the background; older platforms only have the
	 * synchronous commit.
	 */
	public static void apply(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
