/*
 * Every position-based method goes through partFor, which walks the added adapters in order and
 * subtracts each one's group count until the position falls inside one. Ids and type numbers are
 * then built from that part's own answer plus its index, or plus the type counts of the parts
 * before it. The adapters list and the one shared observer are the only state. Parts can only be
 * added, so a part's index and type offset stay fixed as later parts are appended. Nothing is
 * cached, so each lookup walks the parts again.
 */
package com.valdalia.iwi.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.HeterogeneousExpandableList;

import java.util.ArrayList;

/**
 * Shows several expandable adapters as one: their groups follow each other in the order the
 * adapters were added. A merged group position is handed to the adapter holding it as its own
 * position there, view types are offset so each part keeps its own, and a part's change
 * notifications become this adapter's.
 */
public class ExpandableMergeAdapter extends BaseExpandableListAdapter {

	/**
	 * The order of this list is the order the groups appear in, and a part's place here is the
	 * index stored in Part.
	 */
	private final ArrayList<ExpandableListAdapter> adapters = new ArrayList<ExpandableListAdapter>();

	/**
	 * One observer is shared by all parts, so a change in any part makes this adapter notify its
	 * own observers, which then read the counts afresh.
	 */
	private final DataSetObserver partObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * The part holding a merged group position, and the group's position within it.
	 */
	private static class Part {
		final int index;
		final ExpandableListAdapter adapter;
		final int groupPosition;

		Part(int index, ExpandableListAdapter adapter, int groupPosition) {
			this.index = index;
			this.adapter = adapter;
			this.groupPosition = groupPosition;
		}
	}

	/**
	 * The observer is registered before the notification, so the list redraws with the new groups
	 * included. Adding the same adapter twice shows its groups twice.
	 */
	public void addAdapter(ExpandableListAdapter adapter) {
		adapters.add(adapter);
		adapter.registerDataSetObserver(partObserver);
		notifyDataSetChanged();
	}

	/**
	 * Example: with parts of 2 and 3 groups, position 3 passes the first part (3 - 2 = 1) and
	 * gives index 1, group 1 of the second part. A position at or past the total throws.
	 */
	private Part partFor(int groupPosition) {
		int position = groupPosition;
		for (int i = 0; i < adapters.size(); i++) {
			ExpandableListAdapter adapter = adapters.get(i);
			int count = adapter.getGroupCount();
			if (position < count) {
				return new Part(i, adapter, position);
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException("no group at " + groupPosition);
	}

	/**
	 * A plain adapter counts as one type, which getGroupType numbers 0.
	 */
	private static int groupTypeCount(ExpandableListAdapter adapter) {
		return (adapter instanceof HeterogeneousExpandableList) ? ((HeterogeneousExpandableList) adapter).getGroupTypeCount() : 1;
	}

	private static int childTypeCount(ExpandableListAdapter adapter) {
		return (adapter instanceof HeterogeneousExpandableList) ? ((HeterogeneousExpandableList) adapter).getChildTypeCount() : 1;
	}

	@Override
	public int getGroupCount() {
		int count = 0;
		for (ExpandableListAdapter adapter : adapters) {
			count += adapter.getGroupCount();
		}
		return count;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Part part = partFor(groupPosition);
		return part.adapter.getChildrenCount(part.groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		Part part = partFor(groupPosition);
		return part.adapter.getGroup(part.groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Part part = partFor(groupPosition);
		return part.adapter.getChild(part.groupPosition, childPosition);
	}

	/**
	 * Ids are the part's own ids with the part's index in the upper half, so the parts' ids never
	 * meet.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		Part part = partFor(groupPosition);
		// The 0xFFFFFFFFL mask keeps only the low 32 bits of the part's id, so a negative id does
		// not spill into the index bits. For example, group id 7 in part 1 becomes 0x100000007.
		return ((long) part.index << 32) | (part.adapter.getGroupId(part.groupPosition) & 0xFFFFFFFFL);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Part part = partFor(groupPosition);
		return ((long) part.index << 32) | (part.adapter.getChildId(part.groupPosition, childPosition) & 0xFFFFFFFFL);
	}

	/**
	 * Merged ids are stable only when every part's ids are. With no parts this reports true.
	 */
	@Override
	public boolean hasStableIds() {
		for (ExpandableListAdapter adapter : adapters) {
			if (!adapter.hasStableIds()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Part part = partFor(groupPosition);
		return part.adapter.getGroupView(part.groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Part part = partFor(groupPosition);
		return part.adapter.getChildView(part.groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		Part part = partFor(groupPosition);
		return part.adapter.isChildSelectable(part.groupPosition, childPosition);
	}

	@Override
	public int getGroupTypeCount() {
		int count = 0;
		for (ExpandableListAdapter adapter : adapters) {
			count += groupTypeCount(adapter);
		}
		// A merge with no parts still reports one type.
		return Math.max(count, 1);
	}

	@Override
	public int getGroupType(int groupPosition) {
		Part part = partFor(groupPosition);
		int offset = 0;
		// Example: if the parts have 2 and 3 group types, a group of its own type 2 in part 1
		// becomes 2 + 2 = 4, which fits within the 5 types that getGroupTypeCount reports.
		for (int i = 0; i < part.index; i++) {
			offset += groupTypeCount(adapters.get(i));
		}
		int type = (part.adapter instanceof HeterogeneousExpandableList) ? ((HeterogeneousExpandableList) part.adapter).getGroupType(part.groupPosition) : 0;
		return offset + type;
	}

	@Override
	public int getChildTypeCount() {
		int count = 0;
		for (ExpandableListAdapter adapter : adapters) {
			count += childTypeCount(adapter);
		}
		return Math.max(count, 1);
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		Part part = partFor(groupPosition);
		// Child types use the same scheme as group types, with their own offsets.
		int offset = 0;
		for (int i = 0; i < part.index; i++) {
			offset += childTypeCount(adapters.get(i));
		}
		int type = (part.adapter instanceof HeterogeneousExpandableList) ? ((HeterogeneousExpandableList) part.adapter).getChildType(part.groupPosition, childPosition) : 0;
		return offset + type;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Expand and collapse events go only to the part that owns the group, using that part's
		// own position.
		Part part = partFor(groupPosition);
		part.adapter.onGroupExpanded(part.groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		Part part = partFor(groupPosition);
		part.adapter.onGroupCollapsed(part.groupPosition);
	}
}
