/*
 * Keeps the app's accounts in a SQLite table keyed by uid and proto, holding password, alias and a
 * status text. Each public method fetches the database from the helper, stores it in the db field
 * and then runs a single query or statement. Inserting an existing uid and proto pair replaces
 * that row, and new rows start with the offline status string. getAllAccounts turns rows into
 * Account objects that all begin OFFLINE. onUpgrade does nothing, so raising the version leaves
 * the existing table unchanged.
 */
package com.valdalia.iwi.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;

import java.util.ArrayList;
import java.util.List;

public class IwiDB extends SQLiteOpenHelper {

	private final static String TAG = "iwiDB";

	private final static String DATABASE_NAME = "iwi";
	private final static int DATABASE_VERSION = 5;

	private final static String ACCOUNTS_TABLE_NAME = "accounts";
	private final static String ACCOUNTS_UID_CN = "uid";
	private final static String ACCOUNTS_PROTO_CN = "proto";
	private final static String ACCOUNTS_PASSWORD_CN = "password";
	private final static String ACCOUNTS_ALIAS_CN = "alias";

	/**
	 * Five placeholders bound positionally in column order: uid, proto, password, alias, status.
	 */
	private final static String INSERT_ACCOUNTS_Q =
			"INSERT into " + ACCOUNTS_TABLE_NAME +" values (?, ?, ?,?, ?);";
	private final static String DELETE_ALL_Q =
			"DELETE from " + ACCOUNTS_TABLE_NAME;

	private SQLiteDatabase db;

	public IwiDB(){
		super(IWI.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	private void createAccountsTable(){
		// The composite key with ON CONFLICT REPLACE makes a second insert of the same uid and
		// proto overwrite the earlier row.
		String query = "CREATE TABLE "+ ACCOUNTS_TABLE_NAME + " (" +
				ACCOUNTS_UID_CN + " TEXT, " +
				ACCOUNTS_PROTO_CN + " TEXT ," +
				ACCOUNTS_PASSWORD_CN +" TEXT, " +
				ACCOUNTS_ALIAS_CN + " TEXT, " +
				"status TEXT, " +
				"PRIMARY KEY (uid,proto) ON CONFLICT REPLACE) ;";
		// This runs on the db field rather than a parameter, so the field must be set first, as
		// onCreate does.
		db.execSQL(query);
	}

	/**
	 * Reads every row as raw strings into TempAccount; proto and status are kept unparsed.
	 */
	private List getAllAccountsTemp(SQLiteDatabase db){
		List res = new ArrayList();
		TempAccount accountTmp;

		Cursor cursor = db.query(ACCOUNTS_TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null){
			int uid_index = cursor.getColumnIndex(ACCOUNTS_UID_CN);
			int proto_index = cursor.getColumnIndex(ACCOUNTS_PROTO_CN);
			int password_index = cursor.getColumnIndex(ACCOUNTS_PASSWORD_CN);
			int alias_index = cursor.getColumnIndex(ACCOUNTS_ALIAS_CN);
			int status_index = cursor.getColumnIndex("status");
			while (cursor.moveToNext()){
				 accountTmp = new TempAccount();
				accountTmp.uid = cursor.getString(uid_index);
				accountTmp.proto = cursor.getString(proto_index);
				accountTmp.pass = cursor.getString(password_index);
				accountTmp.alias = cursor.getString(alias_index);
				accountTmp.status = cursor.getString(status_index);
				res.add(accountTmp);
			}
		}
		cursor.close();
		return res;
	}

	public String getAccountPassword(String uid, String proto){
		db = this.getReadableDatabase();
		String res = null;
		String columns[] = {ACCOUNTS_PASSWORD_CN};
		String[] selectionArgs = {uid, proto};
		// The limit of 1 yields at most one row; the result is null when no account matches or its
		// password column is null.
		Cursor cursor = db.query(ACCOUNTS_TABLE_NAME, columns, ACCOUNTS_UID_CN +" = ? AND " + ACCOUNTS_PROTO_CN + " = ? ",
		                         selectionArgs, null, null, null," 1 " );
		if (cursor != null) {
			int passwd_i = cursor.getColumnIndex(ACCOUNTS_PASSWORD_CN);
			if (cursor.moveToFirst())
				res = cursor.getString(passwd_i);

			cursor.close();
		}
		return res;
	}
	public String getAccountAlias(String uid, String proto){
		db = this.getReadableDatabase();
		String res = null;
		String columns[] = {ACCOUNTS_ALIAS_CN};
		String[] selectionArgs = {uid, proto};
		Cursor cursor = db.query(ACCOUNTS_TABLE_NAME, columns, ACCOUNTS_UID_CN +" = ? AND " + ACCOUNTS_PROTO_CN + " = ? ",
				selectionArgs, null, null, null," 1 " );
		if (cursor != null) {
			int alias_i = cursor.getColumnIndex( ACCOUNTS_ALIAS_CN);
			if (cursor.moveToFirst())
				res = cursor.getString(alias_i);

			cursor.close();
		}
		return res;
	}

	public String getAccountStatus(String uid, String proto){
		db = this.getReadableDatabase();
		String res = null;
		String columns[] = {"status"};
		String[] selectionArgs = {uid, proto};
		Cursor cursor = db.query(ACCOUNTS_TABLE_NAME, columns, ACCOUNTS_UID_CN +" = ? AND " + ACCOUNTS_PROTO_CN + " = ? ",
				selectionArgs, null, null, null," 1 " );
		if (cursor != null) {
			int status_i = cursor.getColumnIndex( "status");
			if (cursor.moveToFirst())
				res = cursor.getString(status_i);

			cursor.close();
		}
		return res;
	}

	/**
	 * Every account is built in the OFFLINE state whatever the stored status column holds.
	 */
	public List getAllAccounts(){
		List<Account> result = new ArrayList<Account>();
		db = this.getWritableDatabase();
		Cursor cursor = 
			db.query(ACCOUNTS_TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null){
			int i_uid = cursor.getColumnIndex(ACCOUNTS_UID_CN);
			int i_proto = cursor.getColumnIndex(ACCOUNTS_PROTO_CN);
			int i_alias = cursor.getColumnIndex(ACCOUNTS_ALIAS_CN);
			while(cursor.moveToNext()) {
				String uid = cursor.getString(i_uid);
				Proto pr = Proto.fromString(cursor.getString(i_proto));
				String alias = cursor.getString(i_alias);
				// A missing alias falls back to the uid, so the alias is never null.
				if (alias==null) {
					alias = uid;
				}
				result.add(new Account(uid, pr, alias, Account.State.OFFLINE, false));
			}
			cursor.close();
		}
		return result;
	}

	public void insertAccount(String uid, String proto, String pass, String alias){
		db = this.getWritableDatabase();
		// The status column is filled with the OFFLINE state's string form.
		String[] selectionArgs = {uid, proto, pass ,alias, Account.State.OFFLINE.toString()};
		db.execSQL(INSERT_ACCOUNTS_Q, selectionArgs);
	}

	public int updateStatus(String uid, String proto, String status) {
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("status", status);

		String where = ACCOUNTS_UID_CN + " = ? and "+ACCOUNTS_PROTO_CN+" = ?";
		String[] whereArgs = new String[]{uid, proto};

		// Returns the number of rows changed, which is 0 when no account has that uid and proto.
		return db.update(ACCOUNTS_TABLE_NAME, cv, where , whereArgs);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		// The field is assigned before createAccountsTable, because that method reads db instead
		// of taking a parameter.
		this.db = db;
		createAccountsTable();
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion){
	}

	public void removeAccount(String uid, Proto proto) {
		db = this.getWritableDatabase();
		String [] bindArgs = {uid, proto.toString()};
		// Adds a WHERE clause to the delete-all prefix, so only the single row with that uid and
		// proto is removed.
		String sql = DELETE_ALL_Q+" WHERE "+ACCOUNTS_UID_CN+" = ? AND "+ ACCOUNTS_PROTO_CN+" = ? ";
		db.execSQL(sql, bindArgs);
	}

	public void removeAllAccounts() {
		db = this.getWritableDatabase();
		db.execSQL(DELETE_ALL_Q);
	}

	public void removeIwiAccount() {
		db = this.getWritableDatabase();
		Proto proto = Proto.PROTO_IWI;
		String [] bindArgs = {proto.toString()};
		// Removes every row whose proto is PROTO_IWI.
		String sql = DELETE_ALL_Q+" WHERE "+ACCOUNTS_PROTO_CN+" = ? ";
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Rewrites uid and alias on every PROTO_IWI row and returns how many rows changed.
	 */
	public int updateIwiAccount(String uid, String alias) {
		db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ACCOUNTS_UID_CN, uid);
		cv.put(ACCOUNTS_ALIAS_CN, alias);
		String where = ACCOUNTS_PROTO_CN+" = ?";
		String[] whereArgs = new String[]{Proto.PROTO_IWI.toString()};
		return db.update(ACCOUNTS_TABLE_NAME, cv, where, whereArgs);
	}


	/**
	 * Raw string copy of one accounts row, used by getAllAccountsTemp.
	 */
	static class TempAccount{
		String uid, proto, pass, alias, status;
	}
}
