/*
 * Chat networks, each with a lowercase wire name used for lookup, plus display text and logo
 * resources held in EnumMaps. fromString maps a wire name back to a constant and falls back to
 * PROTO_UNKNOWN. PICKABLE_PROTOS gives the order used by getIndex.
 */
package com.valdalia.iwi.data;

import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

public enum Proto
{
	/**
	 * PROTO_FACEBOOK and PROTO_NEWFACEBOOK share the name "facebook", so their toString values are
	 * equal.
	 */
	PROTO_AIM("aim"), PROTO_FACEBOOK("facebook"), PROTO_GROUPS("groups"), PROTO_GTALK("gtalk"), PROTO_GTALKC("gtalkc"), PROTO_HYVES(
			"hyves"), PROTO_IWI("valdalia"), PROTO_MSN("msn"), PROTO_MYSPACE("myspace"), PROTO_NEWFACEBOOK("facebook"), PROTO_PHONEBOOK(
					"phonebook"), PROTO_SKYPE("skype"), PROTO_STEAM("steam"), PROTO_UNKNOWN("prpl-unknown"), PROTO_VKONTAKTE(
							"vkontakte"), PROTO_XMPP("jabber"), PROTO_ICQ("icq"), PROTO_YAHOO("yahoo");

	private static final Proto ALL_PROTOS[] = { PROTO_IWI, PROTO_MSN, PROTO_SKYPE, PROTO_YAHOO, PROTO_XMPP, PROTO_FACEBOOK,
		PROTO_NEWFACEBOOK, PROTO_AIM, PROTO_ICQ, PROTO_GTALK, PROTO_GTALKC, PROTO_VKONTAKTE, PROTO_MYSPACE, PROTO_HYVES,
		PROTO_STEAM, PROTO_UNKNOWN, PROTO_GROUPS, PROTO_PHONEBOOK };
	private static final EnumMap userFriendlyMap;
	private static final EnumMap logoMap;
	private static final HashMap stringToProto;
	public static final Proto PICKABLE_PROTOS[] = { PROTO_IWI, PROTO_SKYPE, PROTO_NEWFACEBOOK, PROTO_GTALK, PROTO_YAHOO,
		PROTO_AIM, PROTO_ICQ, PROTO_XMPP };
	private static final String TAG = "Proto";
	private final String realName;

	private Proto(String realName)
	{
		this.realName = realName;
	}

	/**
	 * A null or unlisted name is logged as an error and gives PROTO_UNKNOWN, never null; "msn"
	 * gives PROTO_MSN.
	 */
	public static Proto fromString(String protoName)
	{
		Proto proto = null;
		if(stringToProto.containsKey(protoName))
			proto=(Proto)stringToProto.get(protoName);
		else
		{
			IWILOG.e(TAG, (new StringBuilder()).append("unknown proto: ").append(protoName).toString());
			proto=PROTO_UNKNOWN;
		}
		return proto;
	}

	static
	{
		// These maps are filled here rather than at their declarations. The block runs after
		// ALL_PROTOS and PICKABLE_PROTOS are set, because those appear earlier in the source.
		userFriendlyMap = new EnumMap(Proto.class);
		userFriendlyMap.put(PROTO_MSN, "MSN");
		userFriendlyMap.put(PROTO_YAHOO, "Yahoo");
		userFriendlyMap.put(PROTO_AIM, "AIM");
		userFriendlyMap.put(PROTO_GTALK, "Google");
		userFriendlyMap.put(PROTO_GTALKC, "Googlec");
		userFriendlyMap.put(PROTO_MYSPACE, "Myspace");	
		userFriendlyMap.put(PROTO_SKYPE, "Skype/MSN");
		userFriendlyMap.put(PROTO_FACEBOOK, "Facebook");
		userFriendlyMap.put(PROTO_NEWFACEBOOK, "Facebook");
		userFriendlyMap.put(PROTO_XMPP, "Jabber");
		userFriendlyMap.put(PROTO_ICQ, "Icq");
		userFriendlyMap.put(PROTO_IWI, "iwi");
		userFriendlyMap.put(PROTO_VKONTAKTE, "VKontakte");
		userFriendlyMap.put(PROTO_HYVES, "Hyves");
		userFriendlyMap.put(PROTO_STEAM, "Steam");
		userFriendlyMap.put(PROTO_GROUPS, "Chat Groups");
		// PROTO_PHONEBOOK is the only constant without an entry, so userFriendlyString returns
		// null for it.
		userFriendlyMap.put(PROTO_UNKNOWN, "Unknown");
		// PROTO_GROUPS, PROTO_PHONEBOOK and PROTO_UNKNOWN get no logo. getLogoResource gives 0, no
		// image, for them.
		logoMap = new EnumMap(Proto.class);
		logoMap.put(PROTO_MSN, Integer.valueOf(R.drawable.logo_msn));
		logoMap.put(PROTO_YAHOO, Integer.valueOf(R.drawable.logo_yahoo));
		logoMap.put(PROTO_AIM, Integer.valueOf(R.drawable.logo_aim));
		logoMap.put(PROTO_ICQ, Integer.valueOf(R.drawable.logo_icq));
		logoMap.put(PROTO_GTALK, Integer.valueOf(R.drawable.logo_jabber));
		logoMap.put(PROTO_GTALKC, Integer.valueOf(R.drawable.logo_jabber));
		logoMap.put(PROTO_MYSPACE, Integer.valueOf(R.drawable.logo_myspace));		
		logoMap.put(PROTO_SKYPE, Integer.valueOf(R.drawable.logo_skype));
		logoMap.put(PROTO_FACEBOOK, Integer.valueOf(R.drawable.logo_facebook));
		logoMap.put(PROTO_NEWFACEBOOK, Integer.valueOf(R.drawable.logo_facebook));
		logoMap.put(PROTO_XMPP, Integer.valueOf(R.drawable.logo_xmpp));
		logoMap.put(PROTO_IWI, Integer.valueOf(R.drawable.logo_iwi));
		logoMap.put(PROTO_VKONTAKTE, Integer.valueOf(R.drawable.logo_vkontakte));
		logoMap.put(PROTO_HYVES, Integer.valueOf(R.drawable.logo_hyves));
		logoMap.put(PROTO_STEAM, Integer.valueOf(R.drawable.logo_steam));

		stringToProto = new HashMap();
		Proto protos[] = ALL_PROTOS;
		int count = protos.length;
		for(int j = 0; j < count; j++)
		{
			Proto proto = protos[j];
			// Later entries overwrite earlier ones with the same name: PROTO_NEWFACEBOOK follows
			// PROTO_FACEBOOK in ALL_PROTOS, so fromString("facebook") returns PROTO_NEWFACEBOOK.
			stringToProto.put(proto.toString(), proto);
		}

	}

	/**
	 * Returns the position in PICKABLE_PROTOS, or -1 if absent; i and k always move together.
	 * PROTO_SKYPE gives 1 and PROTO_FACEBOOK gives -1.
	 */
	public int getIndex()
	{
		int i = 0;
		Proto aproto[];
		int j;
		int k;
		aproto = PICKABLE_PROTOS;
		j = aproto.length;
		k = 0;			
		while(k < j) 
	    {
	      if(this.equals(aproto[k])) 
	        return i;
	      i++;
	      k++;
	    }
	    return -1;
	}

	public int getLogoResource()
	{
		Integer logo = (Integer)logoMap.get(this);
		return logo != null ? logo.intValue() : 0;
	}

	/**
	 * hasAccountIcon and hasStatus test the same eight constants, building a new list on each
	 * call.
	 */
	public boolean hasAccountIcon()
	{
		Proto aproto[] = { PROTO_AIM, PROTO_GTALK, PROTO_GTALKC, PROTO_MSN, PROTO_SKYPE, PROTO_ICQ, PROTO_XMPP, PROTO_YAHOO };
		return Arrays.asList(aproto).contains(this);
	}

	public boolean hasStatus()
	{
		Proto aproto[] = { PROTO_AIM, PROTO_GTALK, PROTO_GTALKC, PROTO_MSN, PROTO_SKYPE, PROTO_ICQ, PROTO_XMPP, PROTO_YAHOO };
		return Arrays.asList(aproto).contains(this);
	}

	public boolean isIwi()
	{
		return this == PROTO_IWI;
	}

	public boolean isNewFb()
	{
		return this == PROTO_NEWFACEBOOK;
	}

	public boolean isSteam()
	{
		return this == PROTO_STEAM;
	}

	public String toString()
	{
		return realName;
	}

	public String userFriendlyString()
	{
		return (String)userFriendlyMap.get(this);
	}
}
