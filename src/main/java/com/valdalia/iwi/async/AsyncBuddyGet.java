/*
 * Parses a buddy-list JSON message on a background thread and hands the buddies to
 * AsyncBuddyAdded. The message's data object supplies the account username, the protocol, the
 * "online" marker and the list. Each entry becomes a Buddy, and the batch is queued for storage
 * before buddy icons are updated from the same message. Returns null when the message has no list.
 */
package com.valdalia.iwi.async;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncBuddyGet extends
		SingleThreadedAsyncTask<JSONObject, Void, List<Buddy>> {
	@Override
	protected List<Buddy> doInBackground(JSONObject... params)
			throws Exception {
		final JSONObject mes = params[0];
		final JSONObject node = JSONUtil.getJSONObject("data", mes);
		// Trimmed and lowercased before use as the account key for lookups and storage.
		final String username = JSONUtil.getString("username", node).trim()
				.toLowerCase();

		final Proto proto = Proto.fromString(JSONUtil.getString(
				"protocol", node));
		// Passed on as partial; AsyncBuddyAdded treats the value "online" as a partial roster.
		final String partial = JSONUtil.getString("online", node);

		final JSONArray array = JSONUtil.getJSONArray("list", node);
		List<Buddy> buddies = null;
		if (array != null) {

			final List items = JSONUtil.jsonArrayToList(JSONUtil
					.getJSONArray("list", node));
			buddies = new ArrayList<Buddy>();

			for (Object item : items) {
				JSONObject o = (JSONObject) item;
				Buddy b = Buddy.fromJson(username, proto, o);
				// buddy_info messages only add buddies that are not known yet
				if ("buddy_info".equalsIgnoreCase(JSONUtil.getString("raw",
						mes))
						&& IWI.buddyList.getBuddy(username, proto, b.buid) != null) {
							continue;
				}
				buddies.add(b);
			}
			// Runs even when every entry was skipped. The resulting empty batch can still mark
			// stored buddies offline for an "online" list.
			new AsyncBuddyAdded()
					.execute(new AsyncBuddyAddedParam(username, proto,
							partial, buddies));

			IWI.buddyList.updateBuddyIcons(mes);
		}
		return buddies;

	}

	protected void onPostExecute(ArrayList<Buddy> buddies) {

	}

}
