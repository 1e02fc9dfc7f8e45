package com.valdalia.iwi.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the system's media provider (authority "media"), which Robolectric has not: it
 * scans a file into an entry (what Android does to the camera's file:// output Uri) and answers an
 * entry's file path and type, as the gallery's content Uris are read.
 */
public class MediaStandIn extends ContentProvider {

	private final List<String> paths = new ArrayList<String>();

	static MediaStandIn install() {
		return Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
	}

	/** The content Uri the gallery gives for that file. */
	Uri add(File file) {
		paths.add(file.getAbsolutePath());
		return Uri.parse("content://media/external/images/media/" + paths.size());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method))
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		return out;
	}

	private String path(Uri uri) {
		int id = Integer.parseInt(uri.getLastPathSegment());
		return id >= 1 && id <= paths.size() ? paths.get(id - 1) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
		if (path(uri) != null)
			c.addRow(new Object[] {path(uri)});
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String path = path(uri);
		return path == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
