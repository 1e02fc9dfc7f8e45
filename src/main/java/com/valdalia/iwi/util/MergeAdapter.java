package com.valdalia.iwi.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several list adapters as one: their rows follow each other in the order the adapters
 * were added (Searchable: the contacts, the directory's header, the directory's people). View
 * types are offset so each part keeps its own, and a part's change notifications become this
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
		for (ListAdapter adapter : adapters) {
			if (position < adapter.getCount()) {
				return adapter.getItem(position);
			}
			position -= adapter.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter adapter : adapters) {
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			position -= adapter.getCount();
		}
		return null;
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
		int offset = 0;
		for (ListAdapter adapter : adapters) {
			if (position < adapter.getCount()) {
				return offset + adapter.getItemViewType(position);
			}
			position -= adapter.getCount();
			offset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}
}
