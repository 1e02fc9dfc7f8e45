/*
 * Lists conversation history messages, letting each Message build its own row and view type, and
 * paints yellow every row whose text contains the search query. Passing the message's view type
 * through lets the list hand each message a recycled view of the matching kind.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Message;

import java.util.List;

public class HistoryBrowseAdapter extends ArrayAdapter<Message> {

	private String query;

	private LayoutInflater inflater;

	public HistoryBrowseAdapter(Context context, List<Message> list, String query) {
		super(context, R.layout.message_view, list);
		this.query = query;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Linear scan using Message.equals, so the cost grows with the number of rows and stops at the
	 * first match.
	 */
	public boolean contains(Message message) {
		boolean result = false;
		for(int i=0; i<getCount(); i++) {
			if (getItem(i).equals(message)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = getItem(position);
		View view = message.getView(position, convertView, inflater);
		// indexOf is a plain, case-sensitive substring test. Rows that do not match keep whatever
		// background message.getView left on them.
		if (message.getMessage().indexOf(query) >= 0) {
			view.setBackgroundColor(Color.YELLOW);
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return Message.VIEW_TYPES_COUNT;
	}
}
