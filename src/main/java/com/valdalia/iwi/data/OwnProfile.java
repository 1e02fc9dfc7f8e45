/*
 * Wraps a NewPerson and edits its typed item lists and e-mail domains in place. ItemType names the
 * five list kinds plus DOMAIN, and AccountType names the linkable accounts along with their icons,
 * labels and token keys. setPerson must be called before the item and e-mail methods, because they
 * all dereference the person. getTypedItems returns the person's own list, so changes made through
 * addTypedItems, setTypedItems and removeTypedItem show directly in that NewPerson. E-mail changes
 * update the local domain list and also call IWI.profile.
 */
package com.valdalia.iwi.data;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OwnProfile {

	/**
	 * An enum representing a value that may be displayed in a list of the
	 * user's profile.
	 */
	public static enum ItemType {
		HIGH_SCHOOL("high_school"), 
		UNIVERSITY("university"), 
		EMPLOYER("employer"), 
		INTEREST("interest"), 
		LOOKING_FOR("looking_for"), 
		DOMAIN("domain");

		/**
		 * Source for the lookup map; a new constant must be listed here as well, or fromString
		 * will not find it.
		 */
		private static final ItemType[] TYPES = { 
			HIGH_SCHOOL, 
			UNIVERSITY, 
			EMPLOYER, 
			INTEREST, 
			LOOKING_FOR,
			DOMAIN 
		};

		private static final Map<String, ItemType> stringToItemType = new HashMap<String, ItemType>();

		private String name;

		static {
			// Keys are the wire names from toString, not the constant names, so "looking_for" maps
			// to LOOKING_FOR.
			for (ItemType t : TYPES) {
				ItemType.stringToItemType.put(t.toString(), t);
			}
		}

		private ItemType(String name) {
			this.name = name;
		}

		/**
		 * An unknown or null string is logged and yields null.
		 */
		public static ItemType fromString(String s) {
			if (stringToItemType.containsKey(s)) {
				return stringToItemType.get(s);
			} else {
				IWILOG.e(TAG, "unknown item type: " + s);
				return null;
			}
		}
		
		
		/**
		 * Only INTEREST has a search title; every other type logs and returns 0.
		 */
		public int itemSearchTitleResource() {
        	switch (this) {
        	case INTEREST:         return R.string.interest_search_title;
        	default: IWILOG.e(TAG, "unknown typed item " + this); return 0;
            }
		}

		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * DOMAIN falls to the default case, logs and returns null.
		 */
		public String userFriendlyStr() {
			switch (this) {
			case HIGH_SCHOOL:
				return Util.getRString(R.string.mnp_high_school);
			case UNIVERSITY:
				return Util.getRString(R.string.mnp_uni);
			case EMPLOYER:
				return Util.getRString(R.string.mnp_employer);
			case INTEREST:
				return Util.getRString(R.string.mnp_interest);
			case LOOKING_FOR:
				return Util.getRString(R.string.mnp_lookingfor);
			default:
				IWILOG.e(TAG, "unknown typed item " + this);
				return null;
			}
		}

		/**
		 * LOOKING_FOR uses the same string in singular and plural form.
		 */
		public String userFriendlyStrPlural() {
			switch (this) {
			case HIGH_SCHOOL:
				return Util.getRString(R.string.mnp_high_school_plural);
			case UNIVERSITY:
				return Util.getRString(R.string.mnp_uni_plural);
			case EMPLOYER:
				return Util.getRString(R.string.mnp_employer_plural);
			case INTEREST:
				return Util.getRString(R.string.mnp_interests);
			case LOOKING_FOR:
				return Util.getRString(R.string.mnp_lookingfor);
			default:
				IWILOG.e(TAG, "unknown typed item " + this);
				return null;
			}
		}
	}

	/**
	 * An enum representing a kind of account that may be linked to the
	 * user's profile.
	 */
	public static enum AccountType {
		FACEBOOK("facebook"), 
		TWITTER("twitter"),
		LINKEDIN("linkedin"), 
		PHONE("phone");

		private static final AccountType[] ACCOUNT_TYPES = { 
			FACEBOOK, 
			TWITTER, 
			LINKEDIN,
			PHONE
		};

		private final String name;


		private AccountType(String name) {
			this.name = name;
		}


		public int drawableResource() {
			switch (this) {
			case FACEBOOK:
				return R.drawable.btn_facebook;
			case TWITTER:
				return R.drawable.btn_twitter;
			case LINKEDIN:
				return R.drawable.btn_linkedin;
			case PHONE:
				return R.drawable.icn_call_place;
			default:
				IWILOG.e(TAG, "unknown account type " + this);
				return 0;
			}
		}

		public int stringResource() {
			switch (this) {
			case FACEBOOK:
				return R.string.facebook;
			case TWITTER:
				return R.string.twitter;
			case LINKEDIN:
				return R.string.linkedin;
			case PHONE:
				return R.string.phone_number;
			default:
				IWILOG.e(TAG, "unknown account type " + this);
				return 0;
			}
		}


		@Override
		public String toString() {
			return this.name;
		}
		
		/**
		 * Returns a fixed token key for each social account type.
		 */
		public final String token() {
			switch (this) {
			case FACEBOOK:
				return "facebook_token";
			case TWITTER:
				return "twitter_token";
			case LINKEDIN:
				return "linkedin_token";
			case PHONE:
				return "";
			default:
				IWILOG.e(TAG, "unknown account type " + this);
				return null;
			}
			
		}
	}

	private static final String TAG = OwnProfile.class.getSimpleName();

	private int cpMaxPoints;
	private int cpPoints;
	private NewPerson person;

	/**
	 * Anonymous HashMap subclass whose initializer seeds an empty list for each ItemType except
	 * DOMAIN, keyed by wire name.
	 */
	@SuppressWarnings( { "rawtypes", "serial" })
	public final Map typedItemMap = new HashMap() {
		{
			put(OwnProfile.ItemType.HIGH_SCHOOL.toString(), new ArrayList<NewPerson.Item>());
			put(OwnProfile.ItemType.UNIVERSITY.toString(), new ArrayList<NewPerson.Item>());
			put(OwnProfile.ItemType.EMPLOYER.toString(), new ArrayList<NewPerson.Item>());
			put(OwnProfile.ItemType.INTEREST.toString(), new ArrayList<NewPerson.Item>());
			put(OwnProfile.ItemType.LOOKING_FOR.toString(), new ArrayList<NewPerson.Item>());
		}
	};

	/**
	 * add the given list of items to the list, adding new items and replacing
	 * old ones if necessary
	 */
	@SuppressWarnings("unchecked")
	private List addTypedItems(List items, final List additions) {
		final List newItems = new ArrayList();
		for (final Iterator it = additions.iterator(); it.hasNext();) {
			final NewPerson.Item addition = (NewPerson.Item) it.next();
			boolean matched = false;
			for (final Iterator it2 = items.iterator(); it2.hasNext();) {
				final NewPerson.Item old = (NewPerson.Item) it2.next();
				if (old.value.equals(addition.value)) {
					old.num = addition.num;
					matched = true;
					break;
				}
			}
			if (!matched) {
				newItems.add(addition);
				items.add(addition);
			}
		}
		return newItems;
	}

	/**
	 * Adds an unverified local Domain, then forwards the same values to IWI.profile;
	 * person.domains must be non-null.
	 */
	public void addNewEmail(String domain, String email) {
		person.domains.add(new NewPerson.Domain(domain, email, null, null));
		IWI.profile.addNewEmail(domain, email);
	}

	/**
	 * add the given list of items to the profile, adding new items and
	 * replacing old ones if necessary
	 * 
	 * @return the list of newly added items
	 */
	public List addTypedItems(final ItemType itemType, final List additions) {
		final List items = getTypedItems(itemType);
		return addTypedItems(items, additions);
	}

	public int getCpPoints() {
		return this.cpPoints;
	}

	public String getIconPath() {
		return person != null ? person.getIconPath() : null;
	}

	public NewPerson getPerson() {
		return this.person;
	}

	/**
	 * DOMAIN has no list here and throws IllegalArgumentException. The returned list is the
	 * person's own field, so it is null if that field was never set.
	 */
	public List getTypedItems(final OwnProfile.ItemType itemType) {
		List items;
		switch (itemType) {
		case HIGH_SCHOOL:
			items = person.highschool;
			break;
		case UNIVERSITY:
			items = person.university;
			break;
		case EMPLOYER:
			items = person.employer;
			break;
		case INTEREST:
			items = person.interests;
			break;
		case LOOKING_FOR:
			items = person.lookingfor;
			break;
		default:
			throw new IllegalArgumentException();

		}
		return items;
	}


	/**
	 * List.remove matches with equals, which Domain does not override, so only the same instance
	 * is removed.
	 */
	public void removeEmail(NewPerson.Domain domain) {
		person.domains.remove(domain);
		IWI.profile.removeEmail(domain);
	}

	public void removeTypedItem(final OwnProfile.ItemType itemType, final String value) {
		IWILOG.i(TAG, "removing " + itemType + " " + value);
		final List items = getTypedItems(itemType);
		// The list holds items, so the one with that value is removed.
		for (final Iterator it = items.iterator(); it.hasNext();) {
			// Only the first item with that value is removed.
			if (((NewPerson.Item) it.next()).value.equals(value)) {
				it.remove();
				break;
			}
		}
	}

	public void setPerson(final NewPerson person) {
		this.person = person;
	}

	/**
	 * The person's list keeps its identity; it ends up holding newItem's entries, with repeated
	 * values collapsed onto the first.
	 */
	public void setTypedItems(final ItemType itemType, final List newItem) {
		final List items = getTypedItems(itemType);
		items.clear();
		addTypedItems(items, newItem);
	}

	/**
	 * Both values are replaced together.
	 */
	public void updateCpPoints(final int cp, final int max) {
		this.cpPoints = cp;
		this.cpMaxPoints = max;
	}
}
