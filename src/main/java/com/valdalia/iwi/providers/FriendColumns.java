/*
 * Column names, content URIs, MIME types and SQL fragments that FriendsProvider and its callers
 * share for the friends table. The URIs are built on FriendsProvider.AUTHORITY and match the paths
 * that provider registers. The selection strings are put together during static initialisation and
 * end in FRIENDS_SELECTION, which keeps only rows of online accounts that have both a blist and a
 * prim value.
 */
package com.valdalia.iwi.providers;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.valdalia.iwi.data.Account;

public class FriendColumns implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + FriendsProvider.AUTHORITY);

    public static final Uri GROUPS_URI = Uri.withAppendedPath(CONTENT_URI, "groups");

    public static final Uri FRIENDS_URI = Uri.withAppendedPath(CONTENT_URI, "friends");

    public static final Uri FRIENDS_FOR_GROUP_BASE_URI = Uri.withAppendedPath(CONTENT_URI,
            "friendsForGroup");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.iwi.friend";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.iwi.friend";

    public static final String DEFAULT_LIST_SORT_ORDER = "groupkey ASC";

    /**
     * Meant for the groups URI: MIN(_id) gives each blist group one id, and blist sits at index 1,
     * the position COLUMN_INDEX_BLIST_GROUP names and FriendsProvider.query groups by.
     */
    public static final String[] GROUPS_PROJECTION = { "MIN(" + _ID + ") AS " + _ID, FriendColumns.BLIST };

    public static final String WHERE_BLIST_GROUP = FriendColumns.BLIST + "=?";

    public static final String AUID = "auid";

    public static final String BUID = "buid";

    public static final String ALIAS = "alias";

    public static final String BLIST = "blist";

    public static final String DISPLAY = "display";

    public static final String STATUS = "status";

    public static final String PRIM = "prim";

    public static final String ICON = "icon";

    public static final String BLOCKED = "blocked";

    public static final String STARRED = "starred";

    public static final String RESOURCE = "resource";

    public static final String LISTKEY = "groupkey";

    public static final String ACCOUNT_STATE = "account_state";
    private static final String WHERE_ACCOUNT_ONLINE;
    static {
        // This block must stay above FRIENDS_SELECTION, because static initialisers run in textual
        // order and FRIENDS_SELECTION reads this value.
        WHERE_ACCOUNT_ONLINE = String.format("%s=\"%s\"", ACCOUNT_STATE, Account.State.ONLINE
                .toString());
    }

    public static final String PROTO = "proto";

    public static final String _BUID = "_buid";

    public static final String _ALIAS = "_alias";

    public static final String _RANK = "_rank";

    /**
     * GLOB is case-sensitive, so the lowercased column only matches patterns written in lowercase,
     * e.g. "ann*" matches an _alias of "Anna" but "Ann*" does not.
     */
    public static final String WHERE_ALIAS_MATCH = "LOWER(" + _ALIAS + ") GLOB ?";

    public static final String WHERE_BUID_MATCH = "LOWER(" + _BUID + ") GLOB ?";

    public static final int COLUMN_INDEX_BLIST_GROUP = 1;

    private static final String WHERE_PRIMITIVE_NOT_NULL = FriendColumns.PRIM + " NOT NULL";

    private static final String WHERE_BLIST_NOT_NULL = FriendColumns.BLIST + " NOT NULL";

    /**
     * Yields the online-account test AND blist NOT NULL AND prim NOT NULL, in that order.
     */
    public static final String FRIENDS_SELECTION = TextUtils.join(" AND ", new String[] {
            WHERE_ACCOUNT_ONLINE, WHERE_BLIST_NOT_NULL, WHERE_PRIMITIVE_NOT_NULL });
}
