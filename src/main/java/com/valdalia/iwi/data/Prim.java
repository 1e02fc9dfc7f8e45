/*
 * Presence states, each with a lowercase wire name and an int code, looked up both ways through
 * maps filled once at class load. fromString and fromInt return null for a name or code not
 * listed, such as "AWAY" or 7.
 */
package com.valdalia.iwi.data;

import com.valdalia.iwi.R;

import java.util.HashMap;

public enum Prim
{
	AVAILABLE("AVAILABLE", 2, "available"), AWAY("AWAY", 5, "away"), INVISIBLE("INVISIBLE", 4, "invisible"), MOBILE("MOBILE",
			6, "mobile"), OFFLINE("OFFLINE", 1, "offline"), PENDING("PENDING", 0, "pending"), BUSY("BUSY", 3, "busy"), UNKNOWN(
					"UNKNOWN", 8, "unknown");

	private static final Prim ALL_PRIMS[] = { AVAILABLE, BUSY, AWAY, INVISIBLE, MOBILE, OFFLINE, PENDING, UNKNOWN };
	private static final HashMap stringToPrim = new HashMap();
	private static final HashMap intToPrim = new HashMap();
	private final String realName;
	private final int index;

	private Prim(String name, int index, String realName)
	{
		this.realName = realName;
		this.index = index;
	}

	public static Prim fromInt(int status)
	{
		return (Prim)intToPrim.get(Integer.valueOf(status));
	}

	public static Prim fromString(String primName)
	{
		return (Prim)stringToPrim.get(primName);
	}

	/**
	 * This block must stay after the map initializers, since static initializers run in source
	 * order and the maps would otherwise still be null here.
	 */
	static
	{
		Prim prims[] = ALL_PRIMS;
		int count = prims.length;
		for(int j = 0; j < count; j++)
		{
			Prim prim = prims[j];
			stringToPrim.put(prim.toString(), prim);
			intToPrim.put(Integer.valueOf(prim.index), prim);
		}

	}

	public int toInt()
	{
		return index;
	}

	/**
	 * MOBILE, OFFLINE, PENDING and UNKNOWN have no label and return 0.
	 */
	public int toResourceId()
	{
		switch(this)
		{
		case AVAILABLE:
			return R.string.available;
		case AWAY:
			return R.string.away;
		case INVISIBLE:
			return R.string.invisible;
		case BUSY:
			return R.string.busy;
		case MOBILE:
		case OFFLINE:
		case PENDING:
		case UNKNOWN:
		default:
			return 0;
		}
	}

	public String toString()
	{
		return realName;
	}

}
