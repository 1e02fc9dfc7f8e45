package com.valdalia.iwi.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Popup;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;

/**
 * The popup page for several unread chats: one row per chat with unread messages, showing who and
 * the last message. A tap opens that chat.
 */
public class PopupChatsFragment extends ListFragment {

	private ArrayAdapter<String> adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.popup_chat_row) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.popup_chat_row, parent, false);
				String key = getItem(position);
				Buddy buddy = IWI.buddyList.getBuddy(key);
				// Unknown keys get a temporary buddy, as in the chats list.
				if (buddy == null) {
					buddy = new Buddy(key);
				}
				Message lastMessage = IWI.im.getLastMessage(buddy);
				((TextView) row.findViewById(R.id.popup_buddy_name)).setText(buddy.getDisplAlias());
				((TextView) row.findViewById(R.id.popup_message)).setText(lastMessage == null ? "" : lastMessage.getMessage());
				return row;
			}
		};
		setListAdapter(adapter);
		updateUI();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((Popup) getActivity()).startChatAndFinish(adapter.getItem(position));
	}

	/**
	 * Lists the active chats that have unread messages. Before the list exists there is nothing to
	 * update; it is filled once created.
	 */
	public void updateUI() {
		if (adapter == null) {
			return;
		}
		adapter.clear();
		for (int i = 0; i < IWI.im.getActiveChatsCount(); i++) {
			String key = IWI.im.getActiveChat(i);
			if (IWI.im.hasUnreadMessages(key)) {
				adapter.add(key);
			}
		}
	}
}
