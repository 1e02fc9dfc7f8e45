package com.valdalia.iwi.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdalia.iwi.util.Emoticons;

/**
 * Grid of the emoticons, one cell per entry of Emoticons.emoticon_list and in its order, so a grid
 * position indexes that list. Each cell shows the code as Emoticons.getSmiledText renders it.
 */
public class EmoAdapter extends BaseAdapter {

	private final Context context;

	public EmoAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return Emoticons.emoticon_list.size();
	}

	@Override
	public Object getItem(int position) {
		return Emoticons.emoticon_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
		}
		cell.setText(Emoticons.getSmiledText(context, Emoticons.emoticon_list.get(position)));
		return cell;
	}
}
