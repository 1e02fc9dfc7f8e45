package com.valdalia.iwi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Popup;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.util.Pair;
import com.valdalia.iwi.util.Util;

/**
 * The popup page for a single unread chat: who wrote, the last unread message, and a quick reply.
 * A tap on the message opens the chat.
 */
public class PopupFragment extends Fragment {

	private String key;
	private EditText chatInput;

	/**
	 * Sends the typed reply to the shown chat; the chat then counts as read.
	 */
	private void sendReply() {
		String sendStr = chatInput.getText().toString().trim();
		if (sendStr.length() > 0) {
			IWI.im.sendMessage(sendStr, key);
			chatInput.setText(null);
			IWI.im.removeUnreadMessages(key);
			IWI.im.markMsgsAsRead(key);
		}
	}

	public EditText getChatInput() {
		return chatInput;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateUI();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.popup_fragment, container, false);
		chatInput = (EditText) view.findViewById(R.id.chat_input);

		view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReply();
			}
		});
		view.findViewById(R.id.popup_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Popup) getActivity()).startChatAndFinish(key);
			}
		});
		return view;
	}

	/**
	 * Shows the last unread message. Before the view exists there is nothing to update; it is
	 * filled once created. While a reply is typed, the chat it answers stays on screen.
	 */
	public void updateUI() {
		View view = getView();
		if (view == null || (key != null && chatInput.getText().length() > 0)) {
			return;
		}
		// null when nothing is unread; the popup then finishes by itself.
		Pair last = IWI.im.getLastUnreadMessage();
		if (last == null) {
			return;
		}
		key = (String) last.first;
		Message message = (Message) last.second;

		// As in the notification: an unknown buddy shows its id, and a group shows the sender
		// along with the text.
		Buddy buddy = IWI.buddyList.getBuddy(key);
		((TextView) view.findViewById(R.id.popup_buddy_name)).setText(buddy == null ? Util.getBuid(key) : buddy.getDisplAlias());
		((TextView) view.findViewById(R.id.popup_message)).setText(Util.isGroup(key) ? message.toString() : message.getMessage());
	}
}
