/*
 * Stores one buddy's fields into its existing friend row, matched by account uid, protocol and
 * buid, after merging the buddy with its in-memory copy.
 */
package com.valdalia.iwi.async;

import android.content.ContentResolver;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.providers.FriendColumns;

public class AsyncUpdateBuddy extends SingleThreadedAsyncTask<Void, Void, Void> {

	private final Buddy buddy;

	public AsyncUpdateBuddy(Buddy b) {
		this.buddy = b;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		final ContentResolver contentResolver = IWI.getInstance()
				.getContentResolver();
		String[] args = { buddy.account_uid, buddy.proto.toString(), 
				buddy.buid };
		// Looks the buddy up by getKey; the merge runs on the worker thread and changes the passed
		// buddy object itself.
		Buddy old = IWI.buddyList.getBuddy(buddy.getKey());
		buddy.update(old);

		contentResolver.update(FriendColumns.FRIENDS_URI, buddy.getContentValues(),
				"auid=? AND proto=? AND buid=?", args);
		return null;
	}

}
