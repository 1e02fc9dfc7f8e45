package com.valdalia.iwi.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for the invite tests: the e-mail and phone rows of the ContactsContract
 * provider (Email.CONTENT_URI, Phone.CONTENT_URI), kept in an SQLite table each so a query's
 * selection, arguments and order apply as on a phone.
 */
public class PhoneContacts extends ContentProvider {
	private SQLiteDatabase db;

	static PhoneContacts install() {
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String t : new String[] {"emails", "phones"})
			db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, times_contacted INTEGER)");
		return true;
	}

	/** A contact's e-mail address or number (table "emails" or "phones"). */
	PhoneContacts add(String table, String name, String data, int timesContacted) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("data1", data);
		v.put("times_contacted", timesContacted);
		db.insert(table, null, v);
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
