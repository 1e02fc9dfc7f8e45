package com.valdalia.iwi.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.valdalia.iwi.data.imageWrapper;

/**
 * Finds the file behind a picked Uri, for uploading. The type is "image" for pictures and "file"
 * for anything else.
 */
public final class ImagePath {

	private static final String TAG = ImagePath.class.getSimpleName();

	private ImagePath() {
	}

	/**
	 * Returns the file path and type for uri, or null when no file can be found for it. "file" Uris
	 * give their own path; "content" Uris are looked up in their provider's data column (media
	 * documents from the document picker through the media store entry they name).
	 */
	public static imageWrapper getPath(Context context, Uri uri) {
		ContentResolver resolver = context.getContentResolver();
		if ("file".equals(uri.getScheme())) {
			String path = uri.getPath();
			String ext = MimeTypeMap.getFileExtensionFromUrl(path);
			String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			return new imageWrapper(path, typeOf(mime));
		}
		if (!"content".equals(uri.getScheme())) {
			IWILOG.w(TAG, "no file for uri " + uri);
			return null;
		}

		String mime = resolver.getType(uri);
		Uri dataUri = uri;
		String selection = null;
		String[] selectionArgs = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// Document ids look like "image:42": the kind, then the media store id.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("image".equals(split[0])) {
				dataUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equals(split[0])) {
				dataUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else {
				dataUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			selection = MediaStore.MediaColumns._ID + "=?";
			selectionArgs = new String[] { split[1] };
		}

		String path = null;
		Cursor cursor = resolver.query(dataUri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			} finally {
				cursor.close();
			}
		}
		if (path == null) {
			IWILOG.w(TAG, "no file for uri " + uri);
			return null;
		}
		return new imageWrapper(path, typeOf(mime));
	}

	private static String typeOf(String mime) {
		return mime != null && mime.startsWith("image/") ? "image" : "file";
	}
}
