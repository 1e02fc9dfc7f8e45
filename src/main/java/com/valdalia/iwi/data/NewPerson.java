/*
 * Public-field model of a person's profile, with nested value types for contacts, e-mail domains,
 * linked external accounts and list items such as schools or interests. Item alone is Parcelable,
 * and it writes only value and is_common, so num comes back null after a parcel round trip. The
 * static makeIconPath helpers turn a photo id into a relative icon path, which getIconPath uses
 * and which OwnProfile reaches through getIconPath. unlinkAccount either clears the phone fields
 * or drops an entry from linkedProfiles, keyed by AccountType's string.
 */
package com.valdalia.iwi.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdalia.iwi.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewPerson {

	private static final String TAG = NewPerson.class.getSimpleName();

	/**
	 * toString falls back to the username when display_name is null or empty.
	 */
	public static class Contact implements IsCommon {
		public final String alias;
		public final String display_name;
		public final Boolean is_common;
		public final Integer num_common_friends;
		public final Integer num_common_interests;
		public final String profile_photo_id;
		public final String uid;
		public final String username;

		public Contact(final String uid, final String username, final String display_name, final String alias,
				final String profile_photo_id, final Boolean is_common, final Integer num_common_interests,
				final Integer num_common_friends) {
			super();
	        this.uid = uid;
	        this.username = username;
	        this.display_name = display_name;
	        this.alias = alias;
	        this.profile_photo_id = profile_photo_id;
	        this.is_common = is_common;
	        this.num_common_interests = num_common_interests;
	        this.num_common_friends = num_common_friends;
        }
		
		
		/**
		 * Returns the boxed flag as stored, so it may be null.
		 */
		public Boolean isCommon() {
	        return is_common;
        }
		
		
		@Override
		public String toString() {
			return TextUtils.isEmpty(display_name) ? username : display_name;
		}
	}

	/**
	 * OwnProfile.addNewEmail creates these with verified_at and is_common null.
	 */
	public static class Domain {
		public final String domain;
		public final String email;
		public final Boolean is_common;
		public final String verified_at;

		public Domain(final String domain, final String email, final String verified_at, final Boolean is_common) {
			super();
			this.domain = domain;
			this.email = email;
			this.verified_at = verified_at;
			this.is_common = is_common;
		}
	}

	/** Something either might be common with the user or not */
	public static interface IsCommon {
		Boolean isCommon();
	}

	public static class Item implements IsCommon, Parcelable {
		public final Boolean is_common;
		/**
		 * Not final because OwnProfile.addTypedItems overwrites it in place when an item with the
		 * same value arrives again.
		 */
		public Integer num;
		public final String value;

		public Item(final Parcel in) {
			super();

			// The read order must match writeToParcel: string first, then byte. Any byte of 1 or
			// more reads as true.
			value = in.readString();
			is_common = in.readByte() < 1 ? false : true;
			num = null;
		}

		public Item(final String value, final Boolean is_common, final Integer num) {
			super();
			this.value = value;
			this.num = num;
			this.is_common = is_common;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public Boolean isCommon() {
			return is_common;
		}

		@Override
		public String toString() {
			return value;
		}

		@Override
		public void writeToParcel(final Parcel parcel, final int flags) {
			parcel.writeString(value);
			// is_common is unboxed here, so it must be non-null for the item to be written.
			parcel.writeByte((byte) (is_common ? 1 : 0));
		}

		/**
		 * Interface that must be implemented and provided as a public CREATOR
		 * field that generates instances of your Parcelable class from a
		 * Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public Item createFromParcel(final android.os.Parcel in) {
				return new Item(in);
			}

			@Override
			public Item[] newArray(final int size) {
				return new Item[size];
			}
		};
	}

	public static class LinkedProfile {
		public final String full_name;
		public final String id;
		public final String profile_image_url;
		public final String profile_url;
		public final String screen_name;


		public LinkedProfile(final String id, final String full_name, final String profile_url,
				final String screen_name, final String profile_image_url) {
			super();
			this.id = id;
			this.full_name = full_name;
			this.profile_url = profile_url;
			this.screen_name = screen_name;
			this.profile_image_url = profile_image_url;
		}
	}

	/** Builds the icon path for the given photo id at the default size */
	public static String makeIconPath(final String ico_pre) {
		return makeIconPath(ico_pre, 100);
	}

	/** Builds the icon path for the given photo id, at least 100x100 */
	public static String makeIconPath(final String ico_pre, int dim) {
		// A null or empty id yields null, and a size below 100 is raised to 100: id "abc" with dim
		// 50 gives "/b/iwi/abc100x100".
		if (TextUtils.isEmpty(ico_pre)) { return null; }
		dim = Math.max(100, dim);
		return "/b/iwi/" + ico_pre + dim + "x" + dim;
	}

	/**
	 * Same prefix as makeIconPath but with no size suffix.
	 */
	public static String makeIconPathFullSize(final String ico_pre) {
		if (TextUtils.isEmpty(ico_pre)) { return null; }
		return "/b/iwi/" + ico_pre;
	}

	public String birthday;
	public String bio;
	public List contactof;
	public List contacts;
	public String display_name;
	public List domains;
	/**
	 * The school, employer, looking-for and interests lists hold NewPerson.Item entries, as
	 * OwnProfile casts them.
	 */
	public List employer;
	public String facebook_full_name;
	public String facebook_profile_url;
	public String gender;
	public List highschool;
	public String linkedin_full_name;
	public String linkedin_profile_url;
	public String location;
	public List lookingfor;
	/**
	 * Keyed by AccountType's string, for example "linkedin"; unlinkAccount removes entries by that
	 * key.
	 */
	public Map linkedProfiles;
	public String phone;
	public String phone_cc;
	public String primitive;
	public String profile_photo_id;
	public String twitter_full_name;
	public String twitter_profile_url;
	public String uid;
	public List university;
	public String username;
	/**
	 * Starts as an empty list so getInfo works before any lines are added.
	 */
	public List text_info = new LinkedList();
	public Integer num_contacts;
	public Integer num_contactof;

	public ArrayList interests;
	public boolean is_in_contacts;


	/**
	 * Equality is by uid alone, so uid must be non-null on this object; callers must pass a
	 * NewPerson or null.
	 */
	@Override
	public boolean equals(final Object _o) {
		final NewPerson o = (NewPerson) _o;
		return o == null ? false : uid.equals(o.uid);
	}

	public String getIconPath() {
		if (profile_photo_id == null) {
			return null;
		} else {
			return makeIconPath(profile_photo_id);
		}
	}

	public String getIconPathFullSize() {
		if (profile_photo_id == null) {
			return null;
		} else {
			return makeIconPathFullSize(profile_photo_id);
		}
	}

	/**
	 * Joins the text_info entries with newlines; every entry must be a String for the array copy
	 * to succeed.
	 */
	public String getInfo() {
		return Util.join('\n', (String[]) text_info.toArray(new String[0]));
	}


	@Override
	public String toString() {
		// The name a list row shows (Searchable's directory): the display name, else the username.
		return TextUtils.isEmpty(display_name) ? username : display_name;
	}

	/**
	 * PHONE clears both phone fields; any other type removes its linkedProfiles entry, so
	 * linkedProfiles must be non-null in that case.
	 */
	public void unlinkAccount(final OwnProfile.AccountType account_type) {
		if (account_type == OwnProfile.AccountType.PHONE) {
			phone = null;
			phone_cc = null;
		} else {
			linkedProfiles.remove(account_type.toString());
		}
	}
}
