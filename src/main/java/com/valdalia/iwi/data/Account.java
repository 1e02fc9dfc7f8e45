/*
 * Models one chat account, identified by its uid and protocol together, with a changeable alias, a
 * link flag and a connection state. Equality, hashing and ordering all use only the uid and
 * protocol pair, so two objects with different aliases or states still count as the same account.
 * Ordering groups accounts by protocol first and then by uid. The nested State enum gives each
 * state a lowercase name; toString returns that name and fromString turns it back into the state.
 */
package com.valdalia.iwi.data;

import com.valdalia.iwi.util.IWILOG;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Comparable<Account> {
	private static final String TAG = "Account";
	public String uid;
	public final Proto proto;
	private String alias;
	private boolean linked;
	public boolean statusInitialized;
	public boolean saved;
	public State state = State.OFFLINE;
	
	public Account(String uid, Proto proto, String alias, State state, boolean linked) {
		this.uid = uid;
		this.proto = proto;
		this.alias = alias;
		this.state = state;
		this.linked = linked;
		this.statusInitialized = false;
		this.saved = false;
	}
	
	@Override
	public int compareTo(Account another) {
		if (this.proto != another.proto) {
			return this.proto.compareTo(another.proto);
		}
		// Only reached when the protocols match, so accounts of one protocol sort by uid among
		// themselves.
		return this.uid.compareTo(another.uid);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if ((o instanceof Account)) {
			Account acc = (Account)o;
			if (uid.equals(acc.uid)) {
				if (proto == acc.proto) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Returns null if building the object throws, so callers must check the result before using
	 * it.
	 */
	public JSONObject getAsJSON() {
		JSONObject json;
		try {
			json = new JSONObject()
			.put("uid", uid)
			.put("proto", proto)
			.put("account_type", "im");
		} catch (JSONException e) {
			IWILOG.e(TAG, "exception in getAsJson: " + e);
			json = null;
		}
		return json;
	}
	
	public String getDisplAlias() {
		return (alias != null) ? alias : uid;
	}
	
	/**
	 * Joins uid and protocol with '#': uid "bob" gives "bob#" followed by the protocol's string
	 * form.
	 */
	public String getKey() {
		return uid +'#'+proto;
	}
	
	public State getState() {
		return state;
	}
	
	public String getUid() {
		return uid;
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals; changing uid through setUid changes the hash, so an
		// account stored in a hash collection must not be renamed in place.
		int hash = uid.hashCode();
		hash = 31 * hash + proto.hashCode();
		return hash;
	}
	
	public boolean isIwi() {
		return proto.isIwi();
	}
	
	public boolean isLinked() {
		return linked;
	}
	
	public boolean isOnline() {
		return (state == State.ONLINE) ? true : false;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setLinked(boolean linked) {
		this.linked = linked;
	}
	
	public void setState(State state) {
		this.state = state;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Protocols checked by isIwi or isNewFb get a fixed label in place of the uid; the others show
	 * the alias with the uid in brackets, or the bare uid when there is no alias.
	 */
	public String toString() {
		String descr = null;
		if (proto.isIwi()) {
			descr = alias != null ? alias + " (iwi)" : "iwi";
		} else if (proto.isNewFb()) {
			descr = alias != null ? alias + " (facebook)" : "facebook";
		} else if (alias != null) {
			descr = alias + " (" + uid + ")";
		} else {
			descr = uid;
		}
		return descr;
	}
	
	public static enum State {
		OFFLINE ("offline"),
		ONLINE ("online"),
		SIGNING_OFF ("signing_off"),
		SIGNING_ON ("signing_on");
		
		/**
		 * fromString walks this array and matches on the lowercase name, returning null for a null
		 * or unknown name.
		 */
		private static final State[] States = { ONLINE, OFFLINE,
			SIGNING_ON, SIGNING_OFF };
		
		public static State fromString(String state) {
			if (state != null) {
				for (State s : States) {
					if (s.toString().equals(state)) {
						return s;
					}
				}
			}
			return null;
		}
		
		private final String realName;
		private State(String realName) {
			this.realName = realName;
		}
		
		public String toString() {
			return this.realName;
		}
	}
}
