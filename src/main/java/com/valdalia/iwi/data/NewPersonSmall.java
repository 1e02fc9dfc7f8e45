/*
 * Lighter person record for list display; equals and hashCode both use uid, so it behaves
 * consistently as a key in hash sets and maps. Its icon paths use a different prefix from
 * NewPerson's, and toString shows the username with the display name in parentheses.
 */
package com.valdalia.iwi.data;

import android.text.TextUtils;

import com.valdalia.iwi.util.Util;

import java.util.ArrayList;

public class NewPersonSmall {

	private static final String TAG = NewPersonSmall.class.getSimpleName();


	/** Builds the icon path for the given photo id at the default size */
	public static String makeIconPath(final String ico_pre) {
		return makeIconPath(ico_pre, 100);
	}

	/** Builds the icon path for the given photo id, at least 100x100 */
	public static String makeIconPath(final String ico_pre, int dim) {
		// For example, id "abc" with dim 300 gives "/b/str/abc300x300".
		if (TextUtils.isEmpty(ico_pre)) { return null; }
		dim = Math.max(100, dim);
		return "/b/str/" + ico_pre + dim + "x" + dim;
	}

	public String display_name;
	public String primitive;
	public String profile_photo_id;
	public String uid;
	public String username;
	public ArrayList text_info = new ArrayList();
	public Integer num_common_interests;
	public Integer num_common_friends;


	/**
	 * uid must be non-null on this object, and callers must pass a NewPersonSmall or null.
	 */
	@Override
	public boolean equals(final Object _o) {
		final NewPersonSmall o = (NewPersonSmall) _o;
		return o == null ? false : uid.equals(o.uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}


	public String getIconPath() {
		if (profile_photo_id == null) {
			return null;
		} else {
			return makeIconPath(profile_photo_id);
		}
	}


	public String getInfo() {
		return Util.join('\n', (String[]) text_info.toArray(new String[0]));
	}


	@Override
	public String toString() {
		return username + " (" + display_name + ")";
	}
}
