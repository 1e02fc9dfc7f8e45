/*
 * Merges incoming buddy batches with the in-memory buddy list, writes them to the friends content
 * provider, then notifies listeners. For an "online" partial list, each param also yields offline
 * copies of stored buddies that are absent from it. Every merged or offline buddy is collected
 * into one list, and onPostExecute passes that list to fireBuddyUpdate.
 */
package com.valdalia.iwi.async;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.providers.FriendColumns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AsyncBuddyAdded extends SingleThreadedAsyncTask<
		AsyncBuddyAddedParam, Void, ArrayList<Buddy>>
{
	@Override
	protected ArrayList<Buddy> doInBackground(AsyncBuddyAddedParam... params)
			throws Exception
	{

		ArrayList<Buddy> updated = new ArrayList<Buddy>();

		final ContentResolver contentResolver = IWI.getInstance()
				.getContentResolver();

		for (int i = 0; i < params.length; i++)
		{
			AsyncBuddyAddedParam param = params[i];
			
			final String auid = param.auid;
			final Proto proto = param.proto;
			final String partial = param.partial;
			final List<Buddy> buddyList = param.buddyList;
			
			// allNodes holds the buids seen in this batch, so the online pass can tell which
			// stored buddies were left out.
			HashSet<String> allNodes = new HashSet<String>();
			ArrayList<ContentValues> inserts = new ArrayList<ContentValues>();
			for (Buddy b : buddyList)
			{
				Buddy old = IWI.buddyList.getBuddy(auid, proto, b.buid);

				// Merges with the in-memory entry that has the same account, protocol and buid.
				// That entry is null for a buddy not yet known, a case AsyncBuddyGet tests for.
				b.update(old);
				
				updated.add(b);
				allNodes.add(b.buid);
				inserts.add(b.getContentValues());
			}
			// An "online" list is partial: stored buddies missing from it are marked offline
			if (partial != null && partial.equals("online"))
			{
				Cursor users = contentResolver.query(
						FriendColumns.FRIENDS_URI, null,
						"auid=? AND proto=?",
						new String[] { auid, proto.toString() },
						"_alias");
				if (users.moveToFirst())
				{
					do
					{
						Buddy b = Buddy.fromCursor(users);
						// Groups are skipped, so only non-group buddies are forced offline.
						// Example: stored a, b and c with an incoming online list of {a} writes b
						// and c as offline.
						if (!b.isGroup() && !allNodes.contains(b.buid))
						{
							// Account and protocol come from the param, so the written row carries
							// the same keys the query matched on.
							b.account_uid = auid;
							b.proto = proto;
							b.primitive = Prim.OFFLINE;


							updated.add(b);
							inserts.add(b.getContentValues());
							
						}

					}
					while (users.moveToNext());
				}
				users.close();
				
			}
			// One bulk insert runs per param and includes the offline rows.
			contentResolver.bulkInsert(FriendColumns.FRIENDS_URI, inserts.toArray(new ContentValues[0]));
			
		}

		return updated;

	}

	@Override
	protected void onPostExecute(ArrayList buddies)
	{
		IWI.buddyList.fireBuddyUpdate(buddies);
		
	}
}
