/*
 * Where a status came from, keyed by a short lowercase name. fromString looks names up in a map
 * built at class load and returns null for anything but "user", "unset" or "saved".
 */
package com.valdalia.iwi.data;

import java.util.HashMap;

public enum StatusSource
{
	SAVED_SET_STATUS("SAVED_SET_STATUS", 2, "saved"), UN_SET_STATUS("UN_SET_STATUS", 1, "unset"), USER_SET_STATUS("USER_SET_STATUS", 0, "user");

	private static final StatusSource ALL_SOURCES[] = { USER_SET_STATUS, UN_SET_STATUS, SAVED_SET_STATUS };
	private static final HashMap stringToSource = new HashMap();
	private final String friendly;

	/**
	 * The name and position arguments are not stored; only friendly is kept.
	 */
	private StatusSource(String name, int position, String friendly)
	{
		this.friendly = friendly;
	}

	public static StatusSource fromString(String friendly)
	{
		return (StatusSource)stringToSource.get(friendly);
	}

	public String toString()
	{
		return friendly;
	}

	static 
	{
		StatusSource sources[] = ALL_SOURCES;
		for (StatusSource source : sources) {
		
			stringToSource.put(source.toString(), source);
		}
		
	}
}
