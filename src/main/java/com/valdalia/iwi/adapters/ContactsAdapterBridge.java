package com.valdalia.iwi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Email and phone adapters and loaders over the phone's contacts. INSTANCE uses the
 * ContactsContract provider from Eclair on and the legacy Contacts provider before it.
 */
public abstract class ContactsAdapterBridge {
	public static final ContactsAdapterBridge INSTANCE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			? new NewContactsAdapterBridge()
			: new OldContactsAdapterBridge();

	public abstract SimpleCursorAdapter buildEmailAdapter(Context context);

	public abstract SimpleCursorAdapter buildPhonesAdapter(Context context);

	public abstract String getEmailItem(SimpleCursorAdapter adapter, int position);

	public abstract Loader<Cursor> getEmailLoader(Context context, Bundle bundle);

	public abstract String getPhoneItem(SimpleCursorAdapter adapter, int position);

	public abstract Loader<Cursor> getPhonesLoader(Context context, Bundle bundle);
}
