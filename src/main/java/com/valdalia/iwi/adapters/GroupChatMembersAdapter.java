/*
 * Shows a group's members in a sticky-header list. Row 0 is a padding view that runs the
 * icon-setting listener when clicked, and rows 1 to n show each member's display alias in a buddy
 * row. Header ids split the list into two sections: the padding row alone, and all members
 * together. setData swaps in a new member array and refreshes the list. Because the array starts
 * empty, the list has only the padding row until data arrives.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.fragments.GroupProfileFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupChatMembersAdapter extends BaseAdapter implements StickyListHeadersAdapter{

	private final Context context;

	private final LayoutInflater inflater;

	private final View.OnClickListener setIconListener;

	private final GroupProfileFragment fragment;

	private final String groupName;

	/**
	 * Member i is shown at list position i + 1, because position 0 is always the padding row.
	 */
	private Buddy[] members;

	private int padding;

	public GroupChatMembersAdapter(GroupProfileFragment fragment_, int padding, String groupName, View.OnClickListener setIconListener){
		context = fragment_.getActivity();
		this.groupName = groupName;
		this.members = new Buddy[0];
		this.padding = padding;
		fragment = fragment_;
		this.setIconListener = setIconListener;
		inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount(){
		// The extra row is the padding view, so an empty array still gives a count of 1.
		return members.length + 1;
	}

	@Override
	public long getHeaderId(int position) {
		// Only two sections exist: id 0 for the padding row and id 1 shared by every member row,
		// so at most one real header sits above the members.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup arg2) {
		StrangerProfileAdapter.HeaderHolder holder = new StrangerProfileAdapter.HeaderHolder();
		// A newly inflated header gets an empty title and a transparent background. A recycled one
		// gets the group name, the header colour and a hidden primitive image.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stranger_profile_header, null);
			holder.view = convertView;
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.primitive = (android.widget.ImageView) convertView.findViewById(R.id.primitive);
			holder.view.setTag(holder);
			holder.title.setText("");
			holder.view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		} else {
			holder = (StrangerProfileAdapter.HeaderHolder) convertView.getTag();
            holder.primitive.setVisibility(View.GONE);
			holder.title.setText(groupName);
			holder.view.setBackgroundColor(context.getResources().getColor(R.color.stranger_profile_header_color));
		}
		if (position != 0) {
			holder.view.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * This indexes the array directly, so callers must subtract the padding row first, as getView
	 * does. Passing a list position such as members.length throws ArrayIndexOutOfBoundsException.
	 */
	public Buddy getItem(int position){
		return members[position];
	}

	public long getItemId(int position){
		return position;
	}

	/**
	 * These two types match getViewTypeCount's 2, so the list only recycles padding views into
	 * position 0 and buddy rows into member positions.
	 */
	public int getItemViewType(int position){
		return position == 0 ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		View result;
		if (position == 0){
			result = getPaddingView(convertView);
			result.setOnClickListener(setIconListener);
		}else{
			result = convertView;
			// A buddy row is recognised by its holder tag. Padding views carry a null tag, so they
			// are never reused here and a new row is inflated instead.
			if (convertView == null || convertView.getTag() == null){
				convertView = inflater.inflate(R.layout.buddy_row, null);
				convertView.setTag(MyExpandableListAdapter.BuddyRowHolder.makeHolder(convertView));
				result = convertView;
			}
			// Shifts past the padding row; for example, position 3 shows members[2].
			Buddy buddy = getItem(position - 1);
			MyExpandableListAdapter.BuddyRowHolder holder = (MyExpandableListAdapter.BuddyRowHolder) result.getTag();
			holder.buddyName.setText(buddy.getDisplAlias());
			holder.buddyStatus.setVisibility(View.GONE);
		}
		return result;
	}

	@Override
	public int getViewTypeCount(){
		return 2;
	}

	public void setData(Buddy[] members){
		this.members = members;
		notifyDataSetChanged();
	}

	/**
	 * Reuses convertView only when its tag is null, which marks a padding view. A tagged buddy row
	 * is replaced, and only a new view gets the top padding passed to the constructor.
	 */
	protected View getPaddingView(View convertView){
		if (convertView == null || convertView.getTag() != null){
			convertView = inflater.inflate(R.layout.empty_view, null);
			convertView.setTag(null);
			convertView.setPadding(convertView.getPaddingLeft(), padding, convertView.getPaddingRight(), convertView.getPaddingBottom());
		}
		return convertView;
	}
}
