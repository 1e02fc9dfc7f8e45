package com.valdalia.iwi.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several list adapters as one list: their rows follow each other in the order the adapters
 * were added. A merged position is handed to the adapter holding it as its own position there,
 * view types are offset so each part keeps its own, and a part's change notifications become this
 * adapter's.
 */
public class MergeAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> adapters = new ArrayList<ListAdapter>();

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

	public void addAdapter(ListAdapter adapter) {
		adapters.add(adapter);
		adapter.registerDataSetObserver(partObserver);
		notifyDataSetChanged();
	}

	/**
	 * The index of the part holding position, with position made the part's own in local[0].
	 */
	private int partFor(int position, int[] local) {
		for (int i = 0; i < adapters.size(); i++) {
			int count = adapters.get(i).getCount();
			if (position < count) {
				local[0] = position;
				return i;
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException("no row at " + position);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		return adapters.get(partFor(position, local)).getItem(local[0]);
	}

	@Override
	public long getItemId(int position) {
		int[] local = new int[1];
		return adapters.get(partFor(position, local)).getItemId(local[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		return adapters.get(partFor(position, local)).getView(local[0], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter adapter : adapters) {
			count += adapter.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int[] local = new int[1];
		int part = partFor(position, local);
		int offset = 0;
		for (int i = 0; i < part; i++) {
			offset += adapters.get(i).getViewTypeCount();
		}
		int type = adapters.get(part).getItemViewType(local[0]);
		return (type < 0) ? type : offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] local = new int[1];
		return adapters.get(partFor(position, local)).isEnabled(local[0]);
	}
}
