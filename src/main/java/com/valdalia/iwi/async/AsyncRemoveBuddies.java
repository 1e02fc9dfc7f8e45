/*
 * Deletes all stored friend rows for each given account, matching on account uid and protocol in
 * the friends content provider.
 */
package com.valdalia.iwi.async;

import android.content.ContentResolver;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.providers.FriendColumns;

public class AsyncRemoveBuddies extends SingleThreadedAsyncTask<Account, Void,Void>{

	@Override
	protected Void doInBackground(Account... accounts) {
		
		final ContentResolver contentResolver = IWI.getInstance()
				.getContentResolver();

		// Issues one delete per account; an empty argument list deletes nothing.
		for (int i = 0; i < accounts.length; i++) {
			final Account account = accounts[i];
			contentResolver.delete(FriendColumns.FRIENDS_URI,
					"auid=? AND proto=?",
					new String[] { account.uid, account.proto.toString() });

		}
		
		return null;
	}

}
