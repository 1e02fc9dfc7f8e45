package com.valdalia.iwi.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Expandable list adapter over a group cursor, whose children cursors are asked of
 * getChildrenCursor one group at a time. getGroup and getChild return the cursors moved to the
 * asked row. The bind methods return the view to show, which may be a new one. The group cursor
 * belongs to whoever hands it to swapCursor (its loader) and is never closed here; the children
 * cursors are this adapter's and are closed when dropped.
 */
public abstract class MyCursorTreeAdapter extends BaseExpandableListAdapter {

	private final Context mContext;
	private final boolean mAutoRequery;
	private final Handler mHandler = new Handler();

	private Cursor mGroupCursor;
	private int mGroupIdColumn;
	private final CursorObservers mGroupObservers = new CursorObservers();

	private final SparseArray<ChildrenCursor> mChildrenCursors = new SparseArray<ChildrenCursor>();

	/**
	 * Passes a cursor's changes on to the list. With autoRequery, a change of the content behind
	 * the cursor requeries it.
	 */
	private class CursorObservers {
		Cursor cursor;

		final ContentObserver contentObserver = new ContentObserver(mHandler) {
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				if (mAutoRequery && cursor != null && !cursor.isClosed()) {
					cursor.requery();
				}
			}
		};

		final DataSetObserver dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				MyCursorTreeAdapter.super.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		void watch(Cursor c) {
			cursor = c;
			if (c != null) {
				c.registerContentObserver(contentObserver);
				c.registerDataSetObserver(dataSetObserver);
			}
		}

		void release() {
			if (cursor != null) {
				cursor.unregisterContentObserver(contentObserver);
				cursor.unregisterDataSetObserver(dataSetObserver);
			}
			cursor = null;
		}
	}

	private class ChildrenCursor extends CursorObservers {
		int idColumn;

		ChildrenCursor(Cursor c) {
			watch(c);
			idColumn = (c != null) ? c.getColumnIndex("_id") : -1;
		}

		Cursor moveTo(int position) {
			if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
				return null;
			}
			return cursor;
		}

		void close() {
			Cursor c = cursor;
			release();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	public MyCursorTreeAdapter(Cursor cursor, Context context, boolean autoRequery) {
		mContext = context;
		mAutoRequery = autoRequery;
		setGroupCursor(cursor);
	}

	/**
	 * The children of the group the given cursor is at, or null when it has none.
	 */
	protected abstract Cursor getChildrenCursor(Cursor groupCursor);

	protected abstract View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent);

	protected abstract View bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);

	protected abstract View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent);

	protected abstract View bindChildView(View view, Context context, Cursor cursor, boolean isLastChild);

	private void setGroupCursor(Cursor cursor) {
		mGroupCursor = cursor;
		mGroupIdColumn = (cursor != null) ? cursor.getColumnIndex("_id") : -1;
		mGroupObservers.watch(cursor);
	}

	private boolean groupCursorValid() {
		return mGroupCursor != null && !mGroupCursor.isClosed();
	}

	private ChildrenCursor getChildrenCursorAt(int groupPosition) {
		ChildrenCursor children = mChildrenCursors.get(groupPosition);
		if (children == null) {
			if (!groupCursorValid() || !mGroupCursor.moveToPosition(groupPosition)) {
				return null;
			}
			children = new ChildrenCursor(getChildrenCursor(mGroupCursor));
			mChildrenCursors.put(groupPosition, children);
		}
		return children;
	}

	private void releaseChildrenCursors() {
		for (int i = 0; i < mChildrenCursors.size(); i++) {
			mChildrenCursors.valueAt(i).close();
		}
		mChildrenCursors.clear();
	}

	/**
	 * Puts newCursor in place of the group cursor and returns the old one unclosed, for its loader
	 * to close. The children cursors of the old groups are closed.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mGroupCursor) {
			return null;
		}
		Cursor oldCursor = mGroupCursor;
		mGroupObservers.release();
		releaseChildrenCursors();
		setGroupCursor(newCursor);
		if (newCursor != null) {
			super.notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
		return oldCursor;
	}

	@Override
	public int getGroupCount() {
		return groupCursorValid() ? mGroupCursor.getCount() : 0;
	}

	@Override
	public Cursor getGroup(int groupPosition) {
		if (!groupCursorValid() || !mGroupCursor.moveToPosition(groupPosition)) {
			return null;
		}
		return mGroupCursor;
	}

	@Override
	public long getGroupId(int groupPosition) {
		if (mGroupIdColumn < 0 || getGroup(groupPosition) == null) {
			return 0;
		}
		return mGroupCursor.getLong(mGroupIdColumn);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ChildrenCursor children = getChildrenCursorAt(groupPosition);
		if (children == null || children.cursor == null || children.cursor.isClosed()) {
			return 0;
		}
		return children.cursor.getCount();
	}

	@Override
	public Cursor getChild(int groupPosition, int childPosition) {
		ChildrenCursor children = getChildrenCursorAt(groupPosition);
		return (children != null) ? children.moveTo(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		ChildrenCursor children = getChildrenCursorAt(groupPosition);
		if (children == null || children.idColumn < 0 || children.moveTo(childPosition) == null) {
			return 0;
		}
		return children.cursor.getLong(children.idColumn);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Cursor cursor = getGroup(groupPosition);
		if (cursor == null) {
			throw new IllegalStateException("couldn't move group cursor to position " + groupPosition);
		}
		View v = (convertView != null) ? convertView : newGroupView(mContext, cursor, isExpanded, parent);
		return bindGroupView(v, mContext, cursor, isExpanded);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Cursor cursor = getChild(groupPosition, childPosition);
		if (cursor == null) {
			throw new IllegalStateException("couldn't move children cursor to position " + childPosition);
		}
		View v = (convertView != null) ? convertView : newChildView(mContext, cursor, isLastChild, parent);
		return bindChildView(v, mContext, cursor, isLastChild);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A collapsed group's children are not shown, so their cursor is closed; expanding the group
	 * queries them again.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		ChildrenCursor children = mChildrenCursors.get(groupPosition);
		if (children != null) {
			children.close();
			mChildrenCursors.remove(groupPosition);
		}
	}

	/**
	 * The children are queried again on the next look, so they show the current rows.
	 */
	@Override
	public void notifyDataSetChanged() {
		releaseChildrenCursors();
		super.notifyDataSetChanged();
	}
}
