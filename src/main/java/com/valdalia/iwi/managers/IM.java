package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.IMMessage;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Message.MessageType;
import com.valdalia.iwi.data.PhotoMessage;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Pair;
import com.valdalia.iwi.util.Util;

import fj.F;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat manager: per chat key (uid#proto#buid, Util.getKey) it keeps the conversation, the
 * active chats, the open chat and the unread state, and tells IMListeners and IwiNotifications.
 *
 * Gateway messages (the dispatcher adds "send" and "sessid" to what goes out):
 * out DATA   {uid, proto, buid, msg, request_id}; the gateway answers request_reflect {request_id}
 *            once it has taken the message, which marks it sent.
 * out typing {uid, proto, buid, state}; state is "typing", "typed" or "not_typing".
 * in  DATA   {raw:"DATA", data:{uid, proto, buid, msg, from?, alias?, photo?}}: a message from the
 *            buddy. In a group chat (buid ends with ';') from is the member's id; alias is the
 *            sender's display name; photo is an image url.
 * in  DATAM  the same shape: a message this account sent from elsewhere (shown as sent).
 * in  typing {raw:"typing", data:{uid, proto, buid, state, from?, alias?}}
 * in  convhistory (the reply to ConvHistory's homepage/* posts) {raw:"convhistory", data:{name, fId, ...}}:
 *     name "getMessagesList": {name, fId, data:[{uid, proto, results:[row...]}]} (ConvHistory.addSearchResults)
 *     name "getConversation" / "getRecentMessages": {name, fId, uid, proto, buddyid, results:[row...]}
 *     row: [text, time in seconds, buid, 1 received / 0 sent], oldest first.
 */
public class IM extends BaseManager {

	private static final String TAG = "IM";

	/** Chat key to its messages in order. */
	private final Map<String, List<Message>> conversations = new HashMap<String, List<Message>>();
	/** Chat key to the index the next message of that chat gets; indexes start at 1. */
	private final Map<String, Long> nextIndexes = new HashMap<String, Long>();
	private final Map<String, Long> lastRecvIndexes = new HashMap<String, Long>();
	private final Map<String, Long> lastMarkIndexes = new HashMap<String, Long>();
	/** The chats ChatsAdapter lists, in the order they became active. */
	private final List<String> activeChats = new ArrayList<String>();
	/** Unread chat key to its last unread message, the latest unread chat last. */
	private final LinkedHashMap<String, Message> unread = new LinkedHashMap<String, Message>();
	private final Set<String> sentTo = new HashSet<String>();
	private String openChat = null;

	public IM() {
		super(TAG);
	}

	private void fireActiveChatClosed(String key) {
		for (Listener l : listeners)
			((IMListener) l).onActiveChatClosed(key);
	}

	private void fireHistoryArrived(Buddy buddy, int count, String fId) {
		for (Listener l : listeners)
			((IMListener) l).onHistoryArrived(buddy, count, fId);
	}

	/**
	 * A null message means the conversation changed as a whole (cleared or to be redrawn).
	 */
	private void fireMessageAdded(String key, Message message) {
		for (Listener l : listeners)
			((IMListener) l).onMessageAdded(key, message);
	}

	/**
	 * True when any listener says the message was seen.
	 */
	private boolean fireMessageReceived(String key, String text) {
		boolean read = false;
		for (Listener l : listeners) {
			if (((IMListener) l).onMessageReceived(key, text))
				read = true;
		}
		return read;
	}

	private void fireNewActiveChat(String key) {
		for (Listener l : listeners)
			((IMListener) l).onNewActiveChat(key);
	}

	private void fireNewOpenChat(String key) {
		for (Listener l : listeners)
			((IMListener) l).onNewOpenChat(key);
	}

	private void fireTyping(String key, String state, String alias) {
		for (Listener l : listeners) {
			IMListener il = (IMListener) l;
			if ("typing".equals(state))
				il.onTyping(key, alias);
			else if ("typed".equals(state))
				il.onTyped(key, alias);
			else
				il.onNotTyping(key, alias);
		}
	}

	private void fireUnreadMessage(String key) {
		for (Listener l : listeners)
			((IMListener) l).onUnreadMessage(key);
	}

	private void fireUnreadMessageRemoved(String key) {
		for (Listener l : listeners)
			((IMListener) l).onUnreadMessageRemoved(key);
	}

	private long nextIndex(String key) {
		long index = nextIndexes.containsKey(key) ? nextIndexes.get(key) : 1L;
		nextIndexes.put(key, index + 1);
		return index;
	}

	private boolean isOfAccount(String key, Account account) {
		return Util.getUid(key).equals(account.uid) && Util.getProto(key).equals(account.proto.toString());
	}

	/**
	 * The sender's name: the alias the gateway gave, else a group member's or the buddy's display
	 * alias, else its id.
	 */
	private String senderAlias(String key, String from, String alias) {
		if (alias != null)
			return alias;
		if (from != null) {
			Buddy member = IWI.groupChatMembers.getBuddyByKey(Util.getGid(Util.getBuid(key)), key + from);
			return member != null ? member.getDisplAlias() : from;
		}
		Buddy buddy = IWI.buddyList.getBuddy(key);
		return buddy != null ? buddy.getDisplAlias() : Util.getBuid(key);
	}

	private Map<String, Object> chatData(String key) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("uid", Util.getUid(key));
		data.put("proto", Util.getProtoProto(key));
		data.put("buid", Util.getBuid(key));
		return data;
	}

	public void addActiveChat(String key, boolean open) {
		if (!activeChats.contains(key)) {
			activeChats.add(key);
			fireNewActiveChat(key);
		}
		if (open && !key.equals(openChat)) {
			openChat = key;
			fireNewOpenChat(key);
		}
	}

	public void addMessage(String key, Message message) {
		List<Message> messages = conversations.get(key);
		if (messages == null) {
			messages = new ArrayList<Message>();
			conversations.put(key, messages);
		}
		messages.add(message);
		fireMessageAdded(key, message);
	}

	/**
	 * Closes every active chat that has no unread messages.
	 */
	public void cleanUp() {
		for (String key : new ArrayList<String>(activeChats)) {
			if (!hasUnreadMessages(key))
				closeActiveChat(key, true);
		}
	}

	/**
	 * Empties the chat's window; the chat stays active and its indexes go on.
	 */
	public void clearWindow(String key) {
		conversations.remove(key);
		fireMessageAdded(key, null);
	}

	/**
	 * With clearConversation the chat's messages and indexes go too; without, they are kept for
	 * when the chat comes back (handleSignedOn).
	 */
	public void closeActiveChat(String key, boolean clearConversation) {
		removeUnreadMessages(key);
		if (key.equals(openChat)) {
			openChat = null;
			fireNewOpenChat(null);
		}
		if (clearConversation) {
			conversations.remove(key);
			nextIndexes.remove(key);
			lastRecvIndexes.remove(key);
			lastMarkIndexes.remove(key);
		}
		if (activeChats.remove(key))
			fireActiveChatClosed(key);
	}

	public String getActiveChat(int position) {
		return activeChats.get(position);
	}

	public int getActiveChatsCount() {
		return activeChats.size();
	}

	public String getCurrentOpenChatKey() {
		return openChat;
	}

	public long getLastMarkIndex(String key) {
		return lastMarkIndexes.containsKey(key) ? lastMarkIndexes.get(key) : 0L;
	}

	public Message getLastMessage(Buddy buddy) {
		List<Message> messages = conversations.get(buddy.getKey());
		return messages == null || messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public long getLastRecvIndex(String key) {
		return lastRecvIndexes.containsKey(key) ? lastRecvIndexes.get(key) : 0L;
	}

	/**
	 * Pair(chat key, its last unread Message) of the chat that got an unread message last, or
	 * null when nothing is unread.
	 */
	public Pair getLastUnreadMessage() {
		Pair last = null;
		for (Map.Entry<String, Message> e : unread.entrySet())
			last = new Pair(e.getKey(), e.getValue());
		return last;
	}

	public Message getMessage(String key, int position) {
		return conversations.get(key).get(position);
	}

	public List<Message> getMessages(String key) {
		List<Message> messages = conversations.get(key);
		return messages != null ? messages : Collections.<Message>emptyList();
	}

	public int getMessagesCount(String key) {
		List<Message> messages = conversations.get(key);
		return messages != null ? messages.size() : 0;
	}

	public int getNumberUnreadConversations() {
		return unread.size();
	}

	public void handleAccountRemoved(Account account) {
		Set<String> keys = new LinkedHashSet<String>(activeChats);
		keys.addAll(conversations.keySet());
		for (String key : keys) {
			if (isOfAccount(key, account))
				closeActiveChat(key, true);
		}
	}

	public void handleBuddyRemoved(String key) {
		closeActiveChat(key, true);
	}

	/**
	 * History replies: search results go to ConvHistory; a conversation page goes to ConvHistory's
	 * listeners, and into the chat itself when it was asked for by the chat (fId "IMView", or the
	 * chat key for the recent messages).
	 */
	public void handleConvHistory(JSONObject json) {
		JSONObject data = JSONUtil.getJSONObject("data", json);
		String name = JSONUtil.getString("name", data);
		if ("getMessagesList".equals(name)) {
			IWI.convhistory.addSearchResults(data);
			return;
		}
		if (!"getConversation".equals(name) && !"getRecentMessages".equals(name)) {
			IWILOG.w(TAG, "unknown convhistory reply: " + name);
			return;
		}
		String fId = JSONUtil.getString("fId", data);
		String key = Util.getKey(JSONUtil.getString("uid", data), JSONUtil.getString("proto", data), JSONUtil.getString("buddyid", data));
		Buddy buddy = IWI.buddyList.getBuddy(key);
		if (buddy == null)
			buddy = new Buddy(key);
		boolean intoChat = "IMView".equalsIgnoreCase(fId) || key.equals(fId);

		JSONArray rows = JSONUtil.getJSONArray("results", data);
		int count = 0;
		for (int i = 0; rows != null && i < rows.length(); i++) {
			try {
				JSONArray row = rows.getJSONArray(i);
				String text = row.getString(0).replaceAll("[\u0000-\u001f]", "");
				long timestamp = row.getLong(1) * 1000L; // seconds to milliseconds
				MessageType type = row.getInt(3) == 1 ? MessageType.RECEIVED : MessageType.SENT;
				Message message = IWI.convhistory.makeHistoryIM(key, buddy.getDisplAlias(), text, type, timestamp);
				IWI.convhistory.addConversation(buddy, message, fId);
				if (intoChat) {
					List<Message> messages = conversations.get(key);
					if (messages == null) {
						messages = new ArrayList<Message>();
						conversations.put(key, messages);
					}
					// older than what the chat holds, in their own order
					messages.add(count, message);
					count++;
				}
			} catch (JSONException e) {
				IWILOG.e(TAG, e.toString());
			}
		}
		IWI.convhistory.onHistoryArrived(buddy, fId);
		fireHistoryArrived(buddy, count, fId);
	}

	/**
	 * DATA and typing come with received true, DATAM (this account's own message sent from
	 * elsewhere) with false.
	 */
	public void handleMessage(JSONObject json, boolean received) {
		String raw = JSONUtil.getString("raw", json);
		JSONObject data = JSONUtil.getJSONObject("data", json);
		String key = Util.getKey(JSONUtil.getString("uid", data), JSONUtil.getString("proto", data), JSONUtil.getString("buid", data));
		String from = JSONUtil.optString("from", data, null);
		String alias = senderAlias(key, from, JSONUtil.optString("alias", data, null));

		if ("typing".equalsIgnoreCase(raw)) {
			fireTyping(key, JSONUtil.getString("state", data), alias);
			return;
		}

		String text = JSONUtil.getString("msg", data);
		String photo = JSONUtil.optString("photo", data, null);
		long now = System.currentTimeMillis();
		addActiveChat(key, false);
		if (!received) {
			sentTo.add(key);
			addMessage(key, makeIM(key, "me", "", text, MessageType.SENT, now, nextIndex(key), photo));
			return;
		}

		long index = nextIndex(key);
		Message message = makeIM(key, from, alias, text, MessageType.RECEIVED, now, index, photo);
		addMessage(key, message);
		lastRecvIndexes.put(key, index);
		if (fireMessageReceived(key, text)) {
			markMsgsAsRead(key);
		} else {
			unread.remove(key);
			unread.put(key, message);
			fireUnreadMessage(key);
			IWI.iwiNotifications.handleUnreadMessage(message.toString(), false);
		}
	}

	/**
	 * All accounts are off: the active chats close, keeping their conversations for the next
	 * sign-on.
	 */
	public void handleSignOffAll() {
		for (String key : new ArrayList<String>(activeChats))
			closeActiveChat(key, false);
	}

	/**
	 * The account's kept conversations become active chats again.
	 */
	public void handleSignedOn(Account account) {
		for (String key : new ArrayList<String>(conversations.keySet())) {
			if (isOfAccount(key, account) && hasMessages(key))
				addActiveChat(key, false);
		}
	}

	public boolean hasMessages(String key) {
		return getMessagesCount(key) > 0;
	}

	public boolean hasSentMessageToBuddy(String key) {
		return sentTo.contains(key);
	}

	public boolean hasUnreadMessages(String key) {
		return unread.containsKey(key);
	}

	/**
	 * Redraws every chat, after a display preference changed.
	 */
	public void invalidateConversations() {
		Set<String> keys = new LinkedHashSet<String>(activeChats);
		keys.addAll(conversations.keySet());
		for (String key : keys)
			fireMessageAdded(key, null);
	}

	/**
	 * A photo url makes a PhotoMessage, else an IMMessage.
	 */
	public Message makeIM(String key, String author, String alias, String text, MessageType type, long timestamp, long index, String photoUrl) {
		if (photoUrl != null)
			return new PhotoMessage(key, author, alias, text, type, timestamp, index, photoUrl, null);
		return new IMMessage(key, author, alias, text, type, timestamp, index);
	}

	/**
	 * Everything received so far counts as seen.
	 */
	public void markMsgsAsRead(String key) {
		lastMarkIndexes.put(key, getLastRecvIndex(key));
	}

	public void removeUnreadMessages(String key) {
		if (unread.remove(key) != null) {
			fireUnreadMessageRemoved(key);
			IWI.iwiNotifications.handleUnreadMessageRemoved(null);
		}
	}

	/**
	 * The message shows as sending until the gateway reflects its request id, and as failed when
	 * the account is not there to send it.
	 */
	public void sendMessage(String text, final String key) {
		final Message message = makeIM(key, "me", "", text, MessageType.SENT, -1L, nextIndex(key), null);
		sentTo.add(key);
		addActiveChat(key, false);
		addMessage(key, message);

		Map<String, Object> data = chatData(key);
		data.put("msg", text);
		send("im", "DATA", data, new F<JSONObject, Void>() {
			@Override
			public Void f(JSONObject reply) {
				message.setTimestamp(System.currentTimeMillis());
				fireMessageAdded(key, message);
				return null;
			}
		}, new F<String, Void>() {
			@Override
			public Void f(String error) {
				IWILOG.w(TAG, "message not sent: " + error);
				message.setTimestamp(-2L);
				fireMessageAdded(key, message);
				return null;
			}
		}, true);
	}

	public void sendTypingState(String state, String key) {
		Map<String, Object> data = chatData(key);
		data.put("state", state);
		send("im", "typing", data);
	}
}
