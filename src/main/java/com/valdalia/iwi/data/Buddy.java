/*
 * Represents one contact under an account, keyed by account uid, protocol and buddy id (buid). A
 * Buddy is built from a database cursor, a server JSON object, a Parcel or an "auid#proto#buid"
 * key. getContentValues writes the fields back as a row and adds derived columns: lowercase copies
 * for searching, the displayed list, a sort key, the group id and the owning account's state. A
 * buid that ends in ';' marks a group, and a group member's buid is split on ';' into the group
 * id, the member id and an optional protocol. equals and hashCode ignore case in the account uid
 * and the buid.
 */
package com.valdalia.iwi.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.util.HashMap;
import java.util.Locale;

import junit.framework.Assert;

import org.json.JSONObject;

public class Buddy implements Parcelable {

	/**
	 * Sort prefix for any list without a LIST_PRIORITY entry; blocked and pending lists use 5 and
	 * the offline list uses 6, so those lists sort after it.
	 */
	private final static String NORMAL_LIST_PRIORITY = "4";
	private final static String UNKNOWN = "unknown";
	public static final Creator<Buddy> CREATOR = new Creator<Buddy>() {

		@Override
		public Buddy createFromParcel(Parcel source) {
			return new Buddy(source);
		}

		@Override
		public Buddy[] newArray(int size) {
			return new Buddy[size];
		}
	};
	/**
	 * Consulted by getListSortKey: a list name found here uses its mapped prefix in place of the
	 * normal priority.
	 */
	public static final HashMap<String, String> LIST_PRIORITY = new HashMap<String, String>();
	public static final Buddy UNKNOWN_BUDDY = new Buddy(UNKNOWN, Proto.PROTO_UNKNOWN, UNKNOWN);
	public String account_uid;
	public Proto proto;
	public String buid;
	private String alias;
	private String listName;
	public String display;
	public String status;
	public Prim primitive;
	public String resource;
	public String icon;
	public Boolean blocked;
	public Boolean starred;
	public Boolean muted;
	public Integer rank;

	private Buddy() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; status, resource, blocked,
	 * starred, muted and rank are not carried and come back null.
	 */
	private Buddy(Parcel in) {
		account_uid = in.readString();
		proto = Proto.fromString(in.readString());
		buid = in.readString();
		alias = in.readString();
		display = in.readString();
		listName = in.readString();
		primitive = Prim.fromString(in.readString());
		icon = in.readString();
	}

	/**
	 * For "me#p#you" this gives account "me" and buid "you"; a key with fewer than three parts, or
	 * a null key, ends up as IllegalArgumentException.
	 */
	public Buddy(String key) {
		try {
			String[] sa = key.split("#");
			account_uid = sa[0];
			proto = Proto.fromString(sa[1]);
			buid = sa[2];
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid buddy key=" + key);
		}
	}

	public Buddy(String account_uid, Proto proto, String buid) {
		this.account_uid = account_uid;
		this.proto = proto;
		this.buid = buid;
	}

	/**
	 * Reads no list name, resource or rank, and sets muted to false whatever the row holds.
	 */
	public static Buddy fromCursor(Cursor c) {
		Buddy b = new Buddy();
		b.account_uid = Util.getOrNullString(c, "auid");
		b.proto = Proto.fromString(Util.getOrNullString(c, "proto"));
		b.buid = Util.getOrNullString(c, "buid");
		b.alias = Util.getOrNullString(c, "alias");
		b.display = Util.getOrNullString(c, "display");
		b.status = Util.getOrNullString(c, "status");
		b.primitive = Prim.fromString(Util.getOrNullString(c, "prim"));
		b.icon = Util.getOrNullString(c, "icon");
		b.blocked = Util.getOrNullBoolean(c, "blocked");
		b.starred = Util.getOrNullBoolean(c, "starred");
		b.muted = false;
		return b;
	}

	public static Buddy fromJson(String account_uid, Proto proto, JSONObject buddy) {
		// The buddy name is normalized before it becomes the buid, so equals and getKey use the
		// normalized form.
		Buddy b = new Buddy(account_uid, proto, Util.normalizeBuid(JSONUtil.getString("buddy_name", buddy)));
		b.status = JSONUtil.getString("message", buddy);

		// Falls back to the name of the status primitive when the server sends no message text.
		if (b.status == null) {
			b.status = Prim.fromInt(JSONUtil.getInt("status", buddy)).toString();
		}

		b.icon = JSONUtil.getString("avatar", buddy);
		b.primitive = Prim.fromInt(JSONUtil.getInt("status", buddy));
		b.alias = JSONUtil.getString("alias", buddy);
		b.display = JSONUtil.getString("display", buddy);
		b.listName = JSONUtil.getString("group_name", buddy);

		int pending = JSONUtil.getInt("pending", buddy);
		// A pending flag of 1 overrides both the status text and the primitive read above.
		if (1 == pending) {
			b.status = Prim.PENDING.toString();
			b.primitive = Prim.PENDING;
		}

		int privacy = JSONUtil.getInt("privacy", buddy);
		// A privacy value of 0 means blocked; any other value means not blocked.
		if (0 == privacy) {
			b.blocked = true;
		} else {
			b.blocked = false;
		}

		b.starred = JSONUtil.getBoolean("starred", buddy, null);
		b.muted = false;
		// Only groups can be muted; the has check keeps a missing "mute" field at false.
		if (b.isGroup()) {
			if (buddy.has("mute") && JSONUtil.getInt("mute", buddy) == 1) {
				b.muted = true;
			}
		}

		return b;
	}

	/**
	 * Uses getColumnIndexOrThrow, so a cursor without the auid, proto or buid column throws.
	 */
	public static String getKey(Cursor c) {
		return Util.getKey(getOrNullString(c, c.getColumnIndexOrThrow("auid")),
				getOrNullString(c, c.getColumnIndexOrThrow("proto")),
				getOrNullString(c, c.getColumnIndexOrThrow("buid")));
	}

	private static Boolean getOrNullBoolean(Cursor c, int colIdx) {
		return !c.isNull(colIdx) ? Boolean.valueOf(c.getInt(colIdx) == 1) : null;
	}

	private static Integer getOrNullInt(Cursor c, int colIdx) {
		// Any stored value other than 1 turns into 0, and a null column gives null.
		return !c.isNull(colIdx) ? Integer.valueOf(c.getInt(colIdx) == 1 ? 1 : 0) : null;
	}

	private static String getOrNullString(Cursor c, int colIdx) {
		return !c.isNull(colIdx) ? c.getString(colIdx) : null;
	}

	/**
	 * A null Boolean writes nothing; true is stored as 1 and false as 0.
	 */
	private void putIfNotNull(String key, Boolean b, ContentValues cv) {
		if (b == Boolean.TRUE) {
			cv.put(key, Integer.valueOf(1));
		} else if (b == Boolean.FALSE) {
			cv.put(key, Integer.valueOf(0));
		}
	}

	private void putIfNotNull(String key, String val, ContentValues cv) {
		if (val != null) {
			cv.put(key, val);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		if (!(o instanceof Buddy)) {
			return false;
		}

		Buddy buddy = (Buddy) o;

		// Account uid and buid are compared ignoring case, while the protocol must match exactly.
		if (account_uid.equalsIgnoreCase(buddy.account_uid)
				&& proto.equals(buddy.proto)
				&& buid.equalsIgnoreCase(buddy.buid)) {
			return true;
		}

		return false;
	}

	public String getAlias() {
		return alias;
	}

	public String getBlistName() {
		// Checks run in order of precedence: a blocked buddy that is also starred goes to the
		// blocked list, and an offline one goes to the offline list before pending, starred or
		// group are checked.
		String buddyList;
		if (isBlocked()) {
			buddyList = Constants.BLOCKED_LIST;
		} else if (primitive != null && primitive.equals(Prim.OFFLINE)) {
			buddyList = Constants.OFFLINE_LIST;
		} else if (primitive != null && primitive.equals(Prim.PENDING)) {
			buddyList = "Pending";
		} else if (isStarred()) {
			buddyList = Constants.STARRED_LIST;
		} else if (isGroup()) {
			buddyList = Constants.GROUPS_LIST;
		} else {
			buddyList = getListName();
		}
		return buddyList;
	}

	public boolean getCanCall() {
		return true;
	}

	public ContentValues getContentValues() {
		// Null fields are left out of the values entirely, not written as null.
		ContentValues cv = new ContentValues();
		putIfNotNull("auid", account_uid, cv);
		putIfNotNull("proto", proto.toString(), cv);
		putIfNotNull("buid", buid, cv);
		putIfNotNull("alias", alias, cv);
		putIfNotNull("_buid", buid == null ? null : buid.toLowerCase(), cv);
		putIfNotNull("_alias", alias == null ? null : alias.toLowerCase(), cv);
		putIfNotNull("display", display, cv);
		putIfNotNull("listname", getListName(), cv);
		putIfNotNull("blist", getBlistName(), cv);
		putIfNotNull("status", status, cv);
		putIfNotNull("prim", primitive == null ? null : primitive.toString(), cv);
		putIfNotNull("resource", resource, cv);
		putIfNotNull("icon", icon, cv);
		putIfNotNull("groupkey", getListSortKey(), cv);
		putIfNotNull("blocked", blocked, cv);
		putIfNotNull("starred", starred, cv);
		putIfNotNull("muted", muted, cv);
		// A group member's row carries its group id, by which leaving the group removes it.
		putIfNotNull("gid", isGroupMember() ? Util.getGid(buid) : null, cv);

		// The account_state column is filled only when the account is found in the global account
		// list.
		Account account = IWI.accounts.getAccount(account_uid, proto);
		if (account != null) {
			putIfNotNull("account_state", account.getState().toString(), cv);
		}

		return cv;
	}

	public String getDisplAlias() {
		
		// Empty strings count as missing, so the fallback order is alias, then display, then buid.
		return !TextUtils.isEmpty(alias) ? alias
				: !TextUtils.isEmpty(display) ? display : buid;
	}

	public String getDisplayName() {
		return display;
	}

	public String getGid() {
		// For buid "g1;" this returns "g1".
		Assert.assertTrue(isGroup());
		return buid.split(";")[0];
	}

	public String getGroupMemberBuid() {
		// For "g1;alice" this returns "alice"; a buid with no ';' followed by text throws an array
		// index exception.
		String[] splitted = buid.split(";");
		return splitted[1];
	}

	public Proto getGroupMemberProto() {
		String[] splitted = buid.split(";");

		// For "g1;alice;p" the third part names the member's protocol; with only two parts the
		// buddy's own protocol is used.
		if (splitted.length == 3) {
			return Proto.fromString(splitted[2]);
		} else {
			return proto;
		}
	}

	public String getIconPath() {
		String path;

		if (icon == null) {
			path = null;
		} else if (getListName().equals(Constants.MNP_LIST)) {
			path = NewPerson.makeIconPath(icon);
		} else {
			path = "https://www.chat-service.example/avatars" + icon;
		}

		return path;
	}

	// returns path squared: <size>x<size>
	public String getIconPath(int size) {
		String path;
		if (icon == null) {
			path = null;
		} else {
			// With icon "/a.png" and size 48 this gives "/avatars/a.png?thumb=48x48".
			path = "/avatars" + icon + '?' + "thumb" + '=' + size + 'x' + size;

			// The MNP list replaces the thumbnail path and ignores size.
			if (getListName().equals(Constants.MNP_LIST)) {
				path = NewPerson.makeIconPath(icon);
			}
		}

		return path;
	}

	public String getKey() {
		// Same "auid#proto#buid" form that the Buddy(String key) constructor splits.
		return account_uid + '#' + proto.toString() + '#' + buid;
	}

	public String getListName() {
		return TextUtils.isEmpty(listName) ? Constants.DEFAULT_LIST : listName;
	}

	public String getListSortKey() {
		// Builds a prefix, then '#', then the buddy's own list name (not the displayed list): a
		// starred buddy in "Friends" with no LIST_PRIORITY entry for the starred list gives
		// "4#Friends".
		String blist = getBlistName();

		if (blist == null) {
			return null;
		}

		StringBuilder b = new StringBuilder();

		// 1 block list
		if (Constants.BLOCKED_LIST.equals(blist)) {
			b.append(5);
		}

		// 2 pending list
		else if (("Pending").equals(blist)) {
			b.append(5);
		}
		// 3 account offline list
		else if (Constants.OFFLINE_LIST.equals(blist)) {
			b.append(6);
		}
		// 4 rest with piority
		else if (LIST_PRIORITY.containsKey(blist)) {
			b.append(LIST_PRIORITY.get(blist));
		} else {
			b.append(NORMAL_LIST_PRIORITY);
		}

		b.append('#');

		b.append(getListName());

		return b.toString();
	}

	/* returns the display alias cut before the first '@', if it has one */
	public String getPrettyUid() {
		String ret = getDisplAlias();// ret could be an e-mail address or a name
		int i;
		// A display alias with no '@' is returned unchanged.
		if ((i = ret.indexOf('@')) >= 0) {
			ret = ret.substring(0, i);
		}
		return ret;
	}

	public Prim getPrim() {
		// A buddy with no known primitive is treated as offline.
		return primitive != null ? primitive : Prim.OFFLINE;
	}

	public String getStatus() {
		// Falls back to the primitive's name when there is no status text, and to null when
		// neither is set.
		return !TextUtils.isEmpty(status) ? status : primitive != null ? primitive
				.toString() : null;
	}

	public boolean hasStatus() {
		return !TextUtils.isEmpty(status);
	}

	@Override
	public int hashCode() {
		// Case is ignored here as in equals.
		int hash = 31 + account_uid.toLowerCase(Locale.ROOT).hashCode();
		hash = 31 * hash + proto.hashCode();
		hash = 31 * hash + buid.toLowerCase(Locale.ROOT).hashCode();
		return hash;
	}

	public boolean isBlocked() {
		return blocked != null && blocked;
	}

	public boolean isGroup() {
		// Throws on an empty buid, since it reads the last character.
		return buid.charAt(buid.length() - 1) == ';';
	}

	public boolean isGroupMember() {
		return Util.isGroupMember(buid);
	}

	public boolean isMNP() {
		return proto.isIwi();
	}

	public boolean isStarred() {
		return starred != null && starred;
	}

	public boolean isMuted() {
		return muted != null && muted;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	@Override
	public String toString() {
		return "account_uid=" + account_uid + ", buid=" + buid + ", alias="
				+ alias + ", proto=" + proto + ", display=" + display
				+ ", starred=" + starred;
	}

	/**
	 * Merge all null fields with other object skip account_uid, proto, buid
	 * 
	 * @param other
	 *            buddy to merge with
	 */
	public Buddy update(Buddy other) {
		// Identity fields are never touched; a null other leaves this unchanged, and this is
		// returned either way so calls can be chained.
		if (other != null) {
			this.alias = alias == null ? other.alias : this.alias;
			this.display = display == null ? other.display : this.display;
			this.listName = listName == null ? other.listName : this.listName;
			this.status = status == null ? other.status : this.status;
			this.primitive = primitive == null ? other.primitive
					: this.primitive;
			this.resource = resource == null ? other.resource : this.resource;
			this.icon = icon == null ? other.icon : this.icon;
			this.blocked = blocked == null ? other.blocked : this.blocked;
			this.starred = starred == null ? other.starred : this.starred;
			this.muted = muted == null ? other.muted : this.muted;
			this.rank = rank == null ? other.rank : this.rank;
		}
		return this;
	}

	public void updateAlias(String alias) {
		// A null alias is ignored, so this can never clear an existing alias.
		if (alias != null) {
			this.alias = alias;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(account_uid);
		dest.writeString(proto.toString());
		dest.writeString(buid);
		dest.writeString(alias);
		dest.writeString(display);
		dest.writeString(listName);
		dest.writeString(primitive.toString());
		dest.writeString(icon);
	}
}
