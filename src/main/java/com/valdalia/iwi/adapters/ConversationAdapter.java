/*
 * Lists the messages of one conversation, identified by key, and reads the count and each message
 * from IWI.im on every call. Each Message inflates or rebinds its own view, and the view type
 * comes from the message so recycling only pairs matching layouts. getView then compares each
 * message with the one before it to group runs from the same sender: it hides repeated headers,
 * icons and timestamps. setLastIndexes sets a range of message indexes that get a marker bar on
 * later redraws.
 */
package com.valdalia.iwi.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ConversationAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String key;

	/**
	 * Both bounds start at 0, so no marker bar can show until setLastIndexes is called: no index
	 * is both > 0 and <= 0.
	 */
	private long lastMarkIndex;
	private long lastRecvIndex;

	public ConversationAdapter(LayoutInflater inflater, String key) {
		this.inflater = inflater;
		this.key = key;
	}

	/**
	 * The gap is measured in milliseconds in either direction, not by clock minute. For example,
	 * 10:00:30 and 10:01:20 are 50 s apart and count as the same minute.
	 */
	private boolean isSameMinute(long t1, long t2) {
		return Math.abs(t1 - t2) <= 60000;
	}

	@Override
	public int getCount() {
		return IWI.im.getMessagesCount(key);
	}

	@Override
	public Message getItem(int position) {
		return IWI.im.getMessage(key, position);
	}

	@Override
	public long getItemId(int position) {
		return this.getItem(position).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		// The returned type must be below VIEW_TYPES_COUNT or the list's recycler rejects it.
		return this.getItem(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		return Message.VIEW_TYPES_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Message curMessage = this.getItem(position);
		final View newView = curMessage.getView(position, convertView, inflater);
		final Message.MessageHolder viewHolder = (Message.MessageHolder)newView.getTag();
		// The previous message is looked up with the message's own key, not the adapter's key.
		final Message previousMessage = position == 0 ? null : IWI.im.getMessage(curMessage.getKey(), position - 1);
		// A new header block starts at the first message, when the direction or type changes, or
		// when both aliases are set and differ. A null alias on either side counts as the same
		// sender.
		boolean aliasChanged = previousMessage == null
				|| previousMessage.getMessageType() != curMessage.getMessageType() || (curMessage.getAlias() != null
				&& previousMessage.getAlias() != null && !curMessage.getAlias().equals(previousMessage.getAlias()));
		if (IWI.iwiPreferences.getBuddyIconsPref() && curMessage.getMessageType() != Message.MessageType.SYSTEM) {
			if (!aliasChanged) {
				viewHolder.icon.setVisibility(View.GONE);
				viewHolder.primitiveIcon.setVisibility(View.GONE);
			} else {
				Prim prim = null;
				if (curMessage.getMessageType() == Message.MessageType.SENT) {
					prim = IWI.status.getPrimitive();
				} else {
					// Group keys are not looked up in the buddy list, so messages in a group, and
					// messages from unknown buddies, show the OFFLINE prim.
					Buddy buddy = Util.isGroup(curMessage.getKey()) ? null :
								IWI.buddyList.getBuddy(curMessage.getKey());
					prim = buddy == null ? Prim.OFFLINE : buddy.getPrim();
				}
				viewHolder.primitiveIcon.setImageDrawable(Util.getPrimDrawable(prim));
				final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_image)
					.showImageForEmptyUri(R.drawable.default_image)
					.showImageOnFail(R.drawable.default_image)
					.cacheInMemory().cacheOnDisc().build();
				ImageLoader.getInstance().displayImage(curMessage.getIconPath(), viewHolder.icon, displayOptions);
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.primitiveIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// Without icons, and for system messages, the picture column is hidden and the
			// placeholder margin is set to 10 raw pixels, not dp.
			viewHolder.picAndPrim.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams)viewHolder.placeholder.getLayoutParams()).leftMargin = 10;
		}
		boolean sameMinute = previousMessage != null
				&& isSameMinute(curMessage.getTimestamp(), previousMessage.getTimestamp());
		viewHolder.buddyName.setVisibility(aliasChanged ? View.VISIBLE : View.GONE);
		viewHolder.divider.setVisibility(aliasChanged ? View.VISIBLE : View.GONE);
		viewHolder.divider2.setVisibility(aliasChanged ? View.VISIBLE : View.GONE);

		// The bar marks messages after the last mark and up to the last received one. With mark 5
		// and recv 8, indexes 6, 7 and 8 get it.
		boolean showLine = curMessage.getIndex() > lastMarkIndex
				&& curMessage.getIndex() <= lastRecvIndex;

		viewHolder.blueBar.setVisibility(showLine ? View.VISIBLE : View.GONE);

		// The timestamp is hidden only when the sender block continues, the message is neither
		// failed nor sending, and it is within 60 s of the previous one.
		if (!aliasChanged && !curMessage.isFailed() && !curMessage.isSending() && sameMinute)
			viewHolder.timestamp.setVisibility(View.GONE);
		else
			viewHolder.timestamp.setVisibility(View.VISIBLE);

		return newView;
	}

	/**
	 * Only stores the bounds; rows already on screen change only when the list rebinds them.
	 */
	public void setLastIndexes(long lastMarkIndex, long lastRecvIndex) {
		this.lastMarkIndex = lastMarkIndex;
		this.lastRecvIndex = lastRecvIndex;
	}
}
