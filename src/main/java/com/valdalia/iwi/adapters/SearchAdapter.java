/*
 * Turns a cursor of search results into list rows, using a group row layout or a buddy row layout
 * for each row based on the row's key, which is tested with Util.isGroup. newView inflates the
 * chosen layout and stores a matching holder in the view's tag. bindView reads a Buddy from the
 * cursor and fills that holder. getItemViewType applies the same key test, so the list reuses only
 * views of the matching kind.
 */
package com.valdalia.iwi.adapters;

import static com.valdalia.iwi.data.Buddy.getKey;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.MyExpandableListAdapter.BuddyRowHolder;
import com.valdalia.iwi.adapters.MyExpandableListAdapter.GroupRowHolder;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.util.Util;

public class SearchAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    /**
     * Screen density; only buddy rows need it when they are bound.
     */
    private final float scale;
    private static final int TYPE_BUDDYROW = 0, TYPE_GROUPROW = 1, TYPE_COUNT = 2;

    public SearchAdapter(Context context, Cursor cur) {
        super(context, cur, 0);
        inflater = LayoutInflater.from(context);
        scale = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final Buddy buddy = Buddy.fromCursor(cursor);

        if (buddy.isGroup()) {
            // A reused view may carry the other holder type, so a fresh view with the right holder
            // is built first and the cast below does not fail.
            if (!(view.getTag() instanceof GroupRowHolder)) {
                view = newView(context, cursor, null);
            }
            GroupRowHolder.bindGroup((GroupRowHolder) view.getTag(), buddy, context);
        } else {
            if (!(view.getTag() instanceof BuddyRowHolder)) {
                view = newView(context, cursor, null);
            }
            BuddyRowHolder.bindBuddy((BuddyRowHolder) view.getTag(), buddy, context, scale);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem returns the cursor moved to this position, so the key is read from
        // that row.
        if (Util.isGroup(getKey((Cursor) ((getItem(position)))))) {
            return TYPE_GROUPROW;
        }
        return TYPE_BUDDYROW;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup group) {
        View view;
        if (Util.isGroup(getKey(cur))) {
            // attachToRoot is false because the list attaches the returned row itself.
            view = inflater.inflate(R.layout.group_row, group, false);
            GroupRowHolder holder = GroupRowHolder.makeHolder(view);
            view.setTag(holder);
        } else {
            view = inflater.inflate(R.layout.buddy_row, group, false);
            BuddyRowHolder holder = BuddyRowHolder.makeHolder(view);
            view.setTag(holder);
        }
        return view;
    }

}
