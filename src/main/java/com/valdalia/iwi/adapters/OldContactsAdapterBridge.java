package com.valdalia.iwi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.PeopleColumns;
import android.provider.Contacts.Phones;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import com.valdalia.iwi.R;

/** Returns email and phone adapters and loaders backed by the legacy Contacts provider.
 */
public class OldContactsAdapterBridge extends ContactsAdapterBridge {
	/**
	 * GLOB is case-sensitive, so columns and queries are lowercased, both by SQLite's LOWER so they
	 * change alike. For query "an", the args "an*" and "*[ .-]an*" match "anna" and "lee-ann". The
	 * characters *, ? and [ in a query act as wildcards.
	 */
	public static final String WHERE_DISPLAY_NAME_MATCH = "LOWER(" + People.NAME + ") GLOB LOWER(?)";
	/**
	 * Phone rows carry their own name column, so the phone filter uses Phones.NAME instead of
	 * People.NAME.
	 */
	public static final String WHERE_PHONE_NAME_MATCH = "LOWER(" + Phones.NAME + ") GLOB LOWER(?)";
	public static final String WHERE_EMAIL_MATCH = "LOWER(" + ContactMethods.DATA + ") GLOB LOWER(?)";

	@Override public SimpleCursorAdapter buildEmailAdapter(Context context) {
		return new SimpleCursorAdapter(
				context,
				R.layout.iwi_inviter_list_item,
				null,
				new String[] { People.NAME, ContactMethods.DATA },
				new int[] { R.id.first_line, R.id.second_line },
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override public SimpleCursorAdapter buildPhonesAdapter(Context context) {
		return new SimpleCursorAdapter(
				context,
				R.layout.iwi_inviter_list_item,
				null,
				new String[] { People.NAME, Phones.NUMBER },
				new int[] { R.id.first_line, R.id.second_line },
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	/**
	 * Returns null when position is at or past the end. Negative positions are not checked.
	 */
	@Override public String getEmailItem(SimpleCursorAdapter adapter, int position) {
		if (adapter.getCount() > position) {
			Cursor cursor = (Cursor) adapter.getItem(position);
			return cursor.getString(cursor.getColumnIndex(ContactMethods.DATA));
		}
		return null;
	}

	@Override public Loader<Cursor> getEmailLoader(Context context, Bundle bundle) {
		// PeopleColumns.NAME is the same constant as People.NAME, which the email adapter maps to
		// the first line.
		final String[] emailFields = new String[] { ContactMethods._ID, ContactMethods.DATA, PeopleColumns.NAME };
		// A null bundle, or one without "query", returns every email row.
		final String queryString = (bundle != null) ? bundle.getString("query") : null;
		final String whereDisplayName = (queryString != null) ? WHERE_DISPLAY_NAME_MATCH : null;
		final String whereEmail = (queryString != null) ? WHERE_EMAIL_MATCH : null;
		// Name matched at its start or at the start of any later word, or email matched at its start
		final String where = (whereDisplayName != null && whereEmail != null) ? whereDisplayName + " OR " + whereDisplayName + " OR " + whereEmail : null;
		final String[] whereArgs = (where != null) ? new String[] { queryString + "*", "*[ .-]" + queryString + "*", queryString + "*" } : null;
		final String sortBy = ContactMethods.TIMES_CONTACTED + " DESC";

		return new CursorLoader(
				context,
				ContactMethods.CONTENT_EMAIL_URI,
				emailFields,
				where,
				whereArgs,
				sortBy);
	}

	/**
	 * Returns null when position is at or past the end. Negative positions are not checked.
	 */
	@Override public String getPhoneItem(SimpleCursorAdapter adapter, int position){
		if (adapter.getCount() > position) {
			Cursor cursor = (Cursor) adapter.getItem(position);
			return cursor.getString(cursor.getColumnIndex(Phones.NUMBER));
		}
		return null;
	}

	@Override public Loader<Cursor> getPhonesLoader(Context context, Bundle bundle) {
		final String[] phoneFields = new String[] { Phones._ID, Phones.NAME, Phones.NUMBER };
		// A null bundle, or one without "query", returns every phone row.
		final String queryString = (bundle != null) ? bundle.getString("query") : null;
		// Name matched at its start or at the start of any later word
		final String where = (queryString != null) ? WHERE_PHONE_NAME_MATCH + " OR " + WHERE_PHONE_NAME_MATCH : null;
		final String[] whereArgs = (where != null) ? new String[] { queryString + "*", "*[ .-]" + queryString + "*" } : null;
		final String sortBy = Phones.TIMES_CONTACTED + " DESC";

		return new CursorLoader(
				context,
				Phones.CONTENT_URI,
				phoneFields,
				where,
				whereArgs,
				sortBy);
	}
}
