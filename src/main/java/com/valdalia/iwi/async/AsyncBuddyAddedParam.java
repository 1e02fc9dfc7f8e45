/*
 * Carries one account's buddy batch into AsyncBuddyAdded: the owner account id, the protocol, the
 * partial marker and the buddies.
 */
package com.valdalia.iwi.async;

import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;

import java.util.List;

public class AsyncBuddyAddedParam {

	final String auid;
	final Proto proto;
	final String partial;
	final List buddyList;
	/**
	 * Holds the folder argument of the five-argument constructor, and -1 when the four-argument
	 * one is used.
	 */
	final int id;
	
	public AsyncBuddyAddedParam(String auid, Proto proto, String partial, List<Buddy> buddyList)
	{
		this.auid = auid;
		this.proto = proto;
		this.partial = partial;
		this.buddyList = buddyList;
		this.id = -1;
	}
	public AsyncBuddyAddedParam(String auid, Proto proto, String partial, List<Buddy> buddyList, int folder)
	{
		this.auid = auid;
		this.proto = proto;
		this.partial = partial;
		this.buddyList = buddyList;
		this.id = folder;
	}
}
