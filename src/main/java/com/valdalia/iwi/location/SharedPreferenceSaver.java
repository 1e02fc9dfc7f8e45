package com.valdalia.iwi.location;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves preference edits without blocking where the platform allows it (apply from Gingerbread
 * on, commit before), and tells the backup service when they should be backed up.
 */
public class SharedPreferenceSaver {

	protected final Context context;

	public SharedPreferenceSaver(Context context) {
		this.context = context;
	}

	public void savePreferences(SharedPreferences.Editor editor, boolean backup) {
		if (PlacesConstants.SUPPORTS_GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
		if (backup) {
			new BackupManager(context).dataChanged();
		}
	}
}
