/*
 * Content provider over one friends table that DatabaseHelper creates on the first
 * getReadableDatabase or getWritableDatabase call. uriMatcher sorts incoming URIs into the groups,
 * friends and single-friend cases. query turns these into an id filter or a GROUP BY on the blist
 * column. insert and bulkInsert add rows and fall back to an update keyed on auid, proto and buid
 * when the insert throws. bulkInsert, delete, update and a successful insert notify GROUPS_URI,
 * and query registers each cursor for changes on the URI it was asked for.
 */
package com.valdalia.iwi.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.valdalia.iwi.util.IWILOG;

import java.util.HashMap;

public class FriendsProvider extends ContentProvider {
    private static final String TAG = "FriendsProvider";

    public static final String AUTHORITY = "com.valdalia.iwi.providers.friendsprovider";

    private static final String PATH_GROUPS = "groups";

    private static final String PATH_GROUP_ID = "groups/#";

    private static final String PATH_FRIENDS = "friends";

    private static final String PATH_FRIEND_ID = "friends/#";

    private static final String PATH_FRIENDS_FOR_GROUP = "friendsForGroup/*";

    private static final int GROUPS = 0;

    private static final int GROUP_ID = 1;

    private static final int FRIENDS = 2;

    private static final int FRIEND_ID = 3;

    private static final int FRIENDS_FOR_GROUP = 4;

    private static final int SEARCH_SUGGEST = 5;

    private static final String FRIENDS_TABLE_NAME = "friends";

    /**
     * Argument order is auid then proto; WHERE_KEY adds buid, matching both the table's UNIQUE key
     * and the three-element arrays that insert and bulkInsert build for their fallback update.
     */
    public static final String WHERE_ACCOUNT = FriendColumns.AUID + "=? AND "
            + FriendColumns.PROTO + "=?";

    public static final String WHERE_KEY = WHERE_ACCOUNT + " AND " + FriendColumns.BUID + "=?";

    private static final UriMatcher uriMatcher;
    static {
        // With NO_MATCH, unregistered URIs make match return -1, which the switch statements below
        // send to their IllegalArgumentException branch; '#' accepts only a numeric segment, so
        // friends/12 gives FRIEND_ID while friends/abc matches nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PATH_GROUPS, GROUPS);
        uriMatcher.addURI(AUTHORITY, PATH_GROUP_ID, GROUP_ID);
        uriMatcher.addURI(AUTHORITY, PATH_FRIENDS, FRIENDS);
        uriMatcher.addURI(AUTHORITY, PATH_FRIEND_ID, FRIEND_ID);
        uriMatcher.addURI(AUTHORITY, PATH_FRIENDS_FOR_GROUP, FRIENDS_FOR_GROUP);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }

    private static final HashMap<String, String> SEARCH_PROJECTION_MAP;
    static {
        SEARCH_PROJECTION_MAP = new HashMap<String, String>() {
            {
                put(FriendColumns._ID, FriendColumns._ID);
                put(FriendColumns.ALIAS, FriendColumns.ALIAS + " AS "
                        + SearchManager.SUGGEST_COLUMN_TEXT_1);
                put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, FriendColumns._ID + " AS "
                        + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
            }
        };
    }

    private static final String[] SEARCH_PROJECTION = {
            FriendColumns._ID,
            FriendColumns.ALIAS,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
    };

    private static final String[] SEARCH_COLUMNS = {
            FriendColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
    };

    private static class DatabaseHelper extends SQLiteOpenHelper {

        // a null name keeps the database in memory
        private static final String DATABASE_NAME = null;

        private static final int DATABASE_VERSION = 3;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            IWILOG.w(TAG,
                    "Upgrading database from version " + oldVersion + " to " + newVersion
                            + " , which will destroy all old data!");
            // Drops rather than migrates: onCreate then rebuilds the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE_NAME);
            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE (auid, proto, buid) clause makes insertOrThrow fail for a friend already
            // present, which drives the update fallback in insert and bulkInsert; gid, listName
            // and muted have no FriendColumns constant.
            db.execSQL("CREATE TABLE " + FRIENDS_TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + FriendColumns.AUID + " TEXT," + FriendColumns.PROTO + " TEXT,"
                    + FriendColumns.BUID + " TEXT," + FriendColumns.ALIAS + " TEXT,"
                    + FriendColumns._BUID + " TEXT," + FriendColumns._ALIAS + " TEXT,"
                    + FriendColumns.DISPLAY + " TEXT,"
                    + "gid TEXT, "
                    + FriendColumns.BLIST + " TEXT,"
                    + "listName TEXT,"
                    + FriendColumns.STATUS + " TEXT,"
                    + FriendColumns.PRIM + " TEXT,"
                    + FriendColumns.ICON + " TEXT,"
                    + "muted INTEGER,"
                    + FriendColumns.BLOCKED + " INTEGER,"
                    + FriendColumns.STARRED + " INTEGER,"
                    + FriendColumns.RESOURCE + " TEXT,"
                    + FriendColumns.LISTKEY + " TEXT,"
                    + FriendColumns.ACCOUNT_STATE + " TEXT,"
                    + FriendColumns._RANK + " INTEGER,"
                    + "UNIQUE (" + FriendColumns.AUID + ", " + FriendColumns.PROTO + ", "
                    + FriendColumns.BUID + ")"
                    + ");");
        }
    }

    private DatabaseHelper databaseHelper;

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The uri is not inspected, and all value sets are written inside one transaction, so
        // observers get a single GROUPS_URI notification after the whole batch.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int count = 0;
        db.beginTransaction();
        for (count = 0; count < values.length; ++count) {
            ContentValues v = values[count];
            try {
                // Passing ALIAS as the null-column hack lets an empty ContentValues still insert a
                // row.
                db.insertOrThrow(FRIENDS_TABLE_NAME, FriendColumns.ALIAS, v);
            } catch (SQLiteException e) {
                // the friend already exists, so update it instead
                String[] where = new String[] {
                        v.getAsString(FriendColumns.AUID),
                        v.getAsString(FriendColumns.PROTO),
                        v.getAsString(FriendColumns.BUID)
                };
                db.update(FRIENDS_TABLE_NAME, v, WHERE_KEY, where);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        getContext().getContentResolver().notifyChange(FriendColumns.GROUPS_URI, null);

        // Returns the array length whether each row was inserted or updated; an empty array
        // commits an empty transaction and returns 0.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Not routed through uriMatcher: the caller's where and whereArgs apply to the whole
        // table, and a null where removes every row.
        int rows = db.delete(FRIENDS_TABLE_NAME, where, whereArgs);

        getContext().getContentResolver().notifyChange(FriendColumns.GROUPS_URI, null);
        getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

    public DatabaseHelper getDatabaseHelper() {
        // Returns the helper set in onCreate, or null if called before it.
        return databaseHelper;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Only friends and friends/# have MIME types; groups, friendsForGroup and suggestion URIs
        // reach the default branch and throw.
        switch (uriMatcher.match(uri)) {
            case FRIEND_ID:
                type = FriendColumns.CONTENT_ITEM_TYPE;
                break;
            case FRIENDS:
                type = FriendColumns.CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {

        if (uriMatcher.match(uri) != FRIENDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri newUri = null;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            // On success, row id 7 yields FRIENDS_URI with /7 appended.
            long rowId = db.insertOrThrow(FRIENDS_TABLE_NAME, FriendColumns.ALIAS, v);
            // The new row's id is appended to FRIENDS_URI, which FRIEND_ID matches.
            newUri = ContentUris.withAppendedId(FriendColumns.FRIENDS_URI, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            getContext().getContentResolver().notifyChange(FriendColumns.GROUPS_URI, null);
        } catch (SQLiteException e) {
            // the friend already exists, so update it instead
            String[] where = new String[] {
                    v.getAsString(FriendColumns.AUID),
                    v.getAsString(FriendColumns.PROTO),
                    v.getAsString(FriendColumns.BUID)
            };
            // On this path newUri stays null, so the caller gets null for an existing friend, and
            // the notification goes to CONTENT_URI instead.
            db.update(FRIENDS_TABLE_NAME, v, WHERE_KEY, where);
            getContext().getContentResolver().notifyChange(FriendColumns.CONTENT_URI, null);
        }

        return newUri;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper waits for the first get*Database call to open
        // the database and run onCreate.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(FRIENDS_TABLE_NAME);

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String groupBy = null;
        switch (uriMatcher.match(uri)) {
            // A group's id is the MIN(_id) of its rows, as GROUPS_PROJECTION gives it.
            case GROUP_ID:
            case FRIEND_ID:
                // The matcher's '#' makes segment 1 numeric, e.g. friends/12 adds _id=12 to the
                // WHERE clause next to any caller selection.
                query.appendWhere(FriendColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case FRIENDS:
            // The group path segment is not read here, so the caller's selection alone decides
            // which rows come back.
            case FRIENDS_FOR_GROUP:
                break;
            case GROUPS:
                // Groups by the projection's second column, so the caller must pass at least two
                // columns with blist at index 1, as GROUPS_PROJECTION does; one row then comes
                // back per blist value.
                groupBy = projection[FriendColumns.COLUMN_INDEX_BLIST_GROUP];
                break;
            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }
        Cursor c = query.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // A cursor opened on GROUPS_URI thereby hears the GROUPS_URI notifications the write
        // methods send.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The -1 start is never returned: both cases assign count, and every other URI throws.
        int count = -1;

        switch (uriMatcher.match(uri)) {
            case FRIENDS:
                db.beginTransaction();
                try {
                    // finally ends the transaction even if update throws; without
                    // setTransactionSuccessful the change rolls back.
                    count = db.update(FRIENDS_TABLE_NAME, values, where, args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;

            case FRIEND_ID:
                String friendId = uri.getPathSegments().get(1);
                db.beginTransaction();
                try {
                    // The caller's where is ANDed in parentheses, e.g. friends/12 with where
                    // status=? becomes _id=12 AND (status=?), so an OR inside where cannot reach
                    // rows other than 12.
                    count = db.update(FRIENDS_TABLE_NAME, values, FriendColumns._ID + "=" +
                            friendId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;

            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }

        // Only GROUPS_URI is notified here, not the updated uri itself.
        getContext().getContentResolver().notifyChange(FriendColumns.GROUPS_URI, null);
        return count;
    }

}
