/*
 * Holds one incoming contact request as fixed values: the receiving account's uid, protocol and
 * alias, and the requester's id and display name.
 */
package com.valdalia.iwi.data;

public class BuddyRequest {
	private final String auid;
	private final Proto proto;
	private final String buid;
	private final String alias;
	private final String account_alias;

	/**
	 * The account alias comes third, before the buddy id, and the buddy's display name is stored
	 * as alias.
	 */
	public BuddyRequest(String auid, Proto proto, String accountAlias, String buddy_id, String buddy_display) {
		this.auid = auid;
		this.proto = proto;
		this.account_alias = accountAlias;
		this.buid = buddy_id;
		this.alias = buddy_display;
	}

	public String getAccountAlias() {
		return account_alias;
	}

	public String getAlias() {
		return alias;
	}

	public String getAuid() {
		return auid;
	}

	public String getBuid() {
		return buid;
	}

	/**
	 * Falls back to the buddy id when no display name was given.
	 */
	public String getDisplAlias() {
		return alias != null ? alias : buid;
	}

	public Proto getProto() {
		return proto;
	}
}
