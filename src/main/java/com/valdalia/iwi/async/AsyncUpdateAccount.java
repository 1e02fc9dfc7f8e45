/*
 * Writes one account's current state into the account_state column of every friend row owned by
 * that account, matched by uid and protocol.
 */
package com.valdalia.iwi.async;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.providers.FriendColumns;

public class AsyncUpdateAccount extends SingleThreadedAsyncTask<Void, Void, Void> {

	private final Account account;
	public AsyncUpdateAccount(Account account)
	{
		this.account = account;
	}
	@Override
	protected Void doInBackground(Void... params) {
		final ContentResolver contentResolver = IWI.getInstance().getContentResolver();
			ContentValues values = new ContentValues();
			// The state is read when the task runs, not when it is created, so any change made in
			// between is what gets stored.
			values.put("account_state", account.getState().toString());
			String auid = account.uid;
			Proto protocol = account.proto;

			contentResolver.update(FriendColumns.FRIENDS_URI, values, 
					"auid=? AND proto=?", 
					new String[]{auid, protocol.toString()});
			
		return null;
	}

}
