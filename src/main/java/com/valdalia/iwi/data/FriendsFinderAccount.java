/*
 * Pairs a protocol name with a flag saying whether it is used.
 */
package com.valdalia.iwi.data;

public class FriendsFinderAccount
{
	public final boolean used; 
	public final String proto;
	
	public FriendsFinderAccount(boolean used, String proto)
	{
		this.used = used;
		this.proto = proto;
	}
}
