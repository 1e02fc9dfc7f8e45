/*
 * Cursor adapter for choosing friends as group members, shown with the buddy_row layout and
 * MyExpandableListAdapter's row holder. Filtering runs through runQueryOnBackgroundThread, which
 * queries the friends provider; convertToString supplies the alias as the text for a chosen row.
 * Every query excludes buids ending in ';' and sorts by rank, highest first, then by alias.
 * Tapping a row's presence icon opens that friend's info.
 */
package com.valdalia.iwi.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.util.Util;

public class AddGroupMembersAdapter extends CursorAdapter {
	private final Context context;
	/**
	 * Columns read by Buddy.fromCursor and convertToString; "alias" must stay in this list.
	 */
	private static final String[] FRIENDS_PROJECTION = { "_id",
			"blist", "auid", "proto",
			"buid", "alias", "display", "status",
			"prim", "resource", "icon", "blocked",
			"starred", "_rank", };
	private final LayoutInflater inflater;

	public AddGroupMembersAdapter(final Context context, final Cursor c) {
		super(context, c, 0);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		final Buddy buddy = Buddy.fromCursor(cursor);
		MyExpandableListAdapter.BuddyRowHolder buddyrowholder = (MyExpandableListAdapter.BuddyRowHolder) view.getTag();
		buddyrowholder.buddyName.setText(buddy.getDisplAlias());
		buddyrowholder.buddyStatus.setText(buddy.getStatus());
		buddyrowholder.buddyStatus
				.setVisibility(buddy.hasStatus() ? View.VISIBLE : View.GONE);
		buddyrowholder.prim.setImageDrawable(Util.getPrimDrawable(
				buddy.getPrim(), buddy.proto));
		// Set on each bind so the listener captures the buddy now bound to this recycled view.
		buddyrowholder.prim.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.showFriendInfo(context, buddy.getKey());
			}
		});
	}

	@Override
	public String convertToString(Cursor c) {
		// Throws if the cursor lacks an "alias" column.
		final int nameIndex = c.getColumnIndexOrThrow("alias");
		return c.getString(nameIndex);
	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {
		final View buddyRow = inflater.inflate(R.layout.buddy_row, parent,
				false);
		// The holder is created once per inflated row; bindView reads it back from the tag.
		buddyRow.setTag(MyExpandableListAdapter.BuddyRowHolder.makeHolder(buddyRow));
		return buddyRow;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
		final Cursor cursor;
		final ContentResolver cr = context.getContentResolver();
		// With no constraint every friend matching FRIENDS_SELECTION is returned, apart from those
		// whose buid ends in ';'.
		if (TextUtils.isEmpty(constraint)) {
			cursor = cr
					.query(FriendColumns.FRIENDS_URI,
							FRIENDS_PROJECTION,
							FriendColumns.FRIENDS_SELECTION
									+ " AND buid NOT GLOB ?",
							new String[] { ("*;") }, "_rank DESC, _alias");
		} else {
			// The lowercased constraint is matched as a prefix of the buid or the alias, or after
			// a space, dot or hyphen inside the alias. For "Ann" the patterns are "ann*", "ann*"
			// and "*[ .-]ann*", so "Mary-Ann" matches the third.
			cursor = cr
					.query(FriendColumns.FRIENDS_URI,
							FRIENDS_PROJECTION,
							" ( LOWER(_buid) GLOB ? OR LOWER(_alias) GLOB ? OR LOWER(_alias) GLOB ? )  AND ("
									+ FriendColumns.FRIENDS_SELECTION
									+ ") AND  ( buid NOT GLOB ? )",
							new String[] {
									constraint.toString().toLowerCase() + "*",
									constraint.toString().toLowerCase() + "*",
									"*[ .-]" + constraint.toString()
											.toLowerCase() + "*", "*;" },
							"_rank DESC, _alias");
		}
		return cursor;
	}
}
