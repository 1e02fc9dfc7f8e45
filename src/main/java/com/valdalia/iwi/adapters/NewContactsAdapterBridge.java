package com.valdalia.iwi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import com.valdalia.iwi.R;

/** Returns email and phone adapters and loaders backed by the ContactsContract provider.
 */
public class NewContactsAdapterBridge extends ContactsAdapterBridge {
	/**
	 * GLOB is case-sensitive, so both the column and the query are lowercased, both by SQLite's
	 * LOWER so they change alike. For query "Jo", the args "Jo*" and "*[ .-]Jo*" match "John" and
	 * "mary-jo lee". The characters *, ? and [ typed in a query act as wildcards.
	 */
	public static final String WHERE_DISPLAY_NAME_MATCH = "LOWER(" + Contacts.DISPLAY_NAME + ") GLOB LOWER(?)";
	public static final String WHERE_EMAIL_MATCH = "LOWER(" + Email.DATA + ") GLOB LOWER(?)";

	/**
	 * Starts with no cursor. Display name fills the first line and email address fills the second.
	 */
	@Override public SimpleCursorAdapter buildEmailAdapter(Context context) {
		return new SimpleCursorAdapter(
				context,
				R.layout.iwi_inviter_list_item,
				null,
				new String[] { Contacts.DISPLAY_NAME, Email.DATA },
				new int[] { R.id.first_line, R.id.second_line },
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override public SimpleCursorAdapter buildPhonesAdapter(Context context) {
		return new SimpleCursorAdapter(
				context,
				R.layout.iwi_inviter_list_item,
				null,
				new String[] { Contacts.DISPLAY_NAME, Phone.NUMBER },
				new int[] { R.id.first_line, R.id.second_line },
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	/**
	 * Returns null when position is at or past the end. Negative positions are not checked.
	 */
	@Override public String getEmailItem(SimpleCursorAdapter adapter, int position) {
		if (adapter.getCount() > position) {
			Cursor cursor = (Cursor) adapter.getItem(position);
			return cursor.getString(cursor.getColumnIndex(Email.DATA));
		}
		return null;
	}

	@SuppressLint("NewApi")
    @Override public Loader<Cursor> getEmailLoader(Context context, Bundle bundle) {
		final String[] emailFields = new String[] { Email._ID, Contacts.DISPLAY_NAME, Email.DATA };
		// A null bundle, or one without "query", means no filter and every email row.
		final String queryString = (bundle != null) ? bundle.getString("query") : null;
		final String whereDisplayName = (queryString != null) ? WHERE_DISPLAY_NAME_MATCH : null;
		final String whereEmail = (queryString != null) ? WHERE_EMAIL_MATCH : null;
		// Display name matched at its start or at the start of any later word, or email matched at its start
		final String where = (whereDisplayName != null && whereEmail != null) ? whereDisplayName + " OR " + whereDisplayName + " OR " + whereEmail : null;
		final String[] whereArgs = (where != null) ? new String[] { queryString + "*", "*[ .-]" + queryString + "*", queryString + "*" } : null;
		// Most-contacted entries come first.
		final String sortBy = Email.TIMES_CONTACTED + " DESC";

		return new CursorLoader(
				context,
				Email.CONTENT_URI,
				emailFields,
				where,
				whereArgs,
				sortBy);
	}

	@Override public String getPhoneItem(SimpleCursorAdapter adapter, int position) {
		if (adapter.getCount() > position) {
			Cursor cursor = (Cursor) adapter.getItem(position);
			return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		}
		return null;
	}

	@SuppressLint("NewApi")
    @Override public Loader<Cursor> getPhonesLoader(Context context, Bundle bundle) {
		final String[] phoneFields = new String[] { Phone._ID, Contacts.DISPLAY_NAME, Phone.NUMBER };
		// Same rules as the email loader, but only the display name is matched.
		final String queryString = (bundle != null) ? bundle.getString("query") : null;
		// Display name matched at its start or at the start of any later word
		final String where = (queryString != null) ? WHERE_DISPLAY_NAME_MATCH + " OR " + WHERE_DISPLAY_NAME_MATCH : null;
		final String[] whereArgs = (where != null) ? new String[] { queryString + "*", "*[ .-]" + queryString + "*" } : null;
		final String sortBy = Phone.TIMES_CONTACTED + " DESC";

		return new CursorLoader(
				context,
				Phone.CONTENT_URI,
				phoneFields,
				where,
				whereArgs,
				sortBy);
	}
}
