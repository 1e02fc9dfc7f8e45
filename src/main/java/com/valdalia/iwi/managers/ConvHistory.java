package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Message.MessageType;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvHistory extends BaseManager {

	final static String TAG = "ConvHistory";

	public ConvHistory() {
		super("ConvHistory");
	}

	private void onSearchResult(Message message, int index) {
		for (Listener l : listeners) {
			ConvHistoryListener cl = (ConvHistoryListener) l;
			cl.onSearchResult(message, index);
		}
	}

	private void onSearchResultsArrived(int index) {
		for (Listener l : listeners) {
			ConvHistoryListener cl = (ConvHistoryListener) l;
			cl.onSearchResultsArrived(index);
		}
	}

	private void sendGetConversation(String uid, Proto proto, String buid, String fId, long start_time, long end_time, int limit, boolean isEnd) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fId", fId);
		params.put("uid", uid);
		params.put("proto", proto);
		params.put("buddyid", buid);
		if (start_time != -1) {
			params.put("start_time", start_time / 1000L);
		}
		if (end_time != -1) {
			params.put("end_time", end_time / 1000L);
		}
		params.put("name", "getConversation");
		params.put("limit", limit);
		params.put("isEnd", isEnd);
		sendPhp("convhistory", "getConversation", "homepage/getRecent", params);
	}

	public void addConversation(Buddy buddy, Message message, String tid) {
		for (Listener l : listeners) {
			ConvHistoryListener cl = (ConvHistoryListener) l;
			cl.onConversationArrived(buddy, message, tid);
		}
	}

	public void addSearchResults(JSONObject data) {
		JSONArray json_accounts = JSONUtil.getJSONArray("data", data);

		if (json_accounts != null) {
			int index = JSONUtil.getInt("fId", data);
			for (int i = 0; i < json_accounts.length(); i++) {
				JSONArray json_msgs;
				JSONObject json_account = null;
				try {
					json_account = json_accounts.getJSONObject(i);
				} catch (JSONException e) {
				}

				String uid = JSONUtil.getString("uid", json_account);
				Proto proto = Proto.fromString(JSONUtil.getString("proto", json_account));

				json_msgs = JSONUtil.getJSONArray("results", json_account);
				for (int j = 0; j < json_msgs.length(); j++) {
					JSONArray json_msg = null;
					try {
						json_msg = json_msgs.getJSONArray(j);
					} catch (JSONException e1) {
						IWILOG.e(TAG, e1.toString());
					}

					String message = "", buid = "";
					MessageType msg_type = MessageType.RECEIVED;
					long timestamp = 0;

					try {
						message = json_msg.getString(0);
						timestamp = json_msg.getInt(1) * 1000L; // seconds to milliseconds
						buid = json_msg.getString(2);
						if (json_msg.getInt(3) == 1) {
							msg_type = MessageType.RECEIVED;
						} else {
							msg_type = MessageType.SENT; // only SENT or RECEIVED
						}
					} catch (JSONException e) {
					}

					String tid = Util.getKey(uid, proto, buid);
					Buddy from_buddy = IWI.buddyList.getBuddy(tid);
					if (from_buddy == null) {
						IWILOG.e(TAG, "on addConvHistory buddy is null!!!" + tid + from_buddy);
						from_buddy = new Buddy(tid);
					}

					message = message.replaceAll("[\u0000-\u001f]", ""); // remove control characters from conv history
					Message tmpHistoryMsg = makeHistoryIM(tid, from_buddy.getDisplAlias(), message, msg_type, timestamp);
					String displ = "";
					if (tmpHistoryMsg.getMessageType() == MessageType.SENT)
						displ = "me to " + from_buddy.getDisplAlias();
					else if (from_buddy.isGroup())
						displ = tmpHistoryMsg.getAlias() + " to " + from_buddy.getDisplAlias();
					else
						displ = tmpHistoryMsg.getAlias() + " to me";

					Message im = IWI.im.makeIM(tid, tmpHistoryMsg.getAuthor(), displ, tmpHistoryMsg.getMessage(), tmpHistoryMsg.getMessageType(),
							tmpHistoryMsg.getTimestamp(), tmpHistoryMsg.getIndex(), null);
					onSearchResult(im, index);
				}
			}
			onSearchResultsArrived(index);
		} else {
			IWILOG.e(TAG, "on addConvHistory data is null!!!");
		}
	}

	public Message makeHistoryIM(String tid, String alias, String message, MessageType msg_type, long timestamp) {
		String systemString = null;
		return IWI.im.makeIM(tid, systemString, alias, message, msg_type, timestamp, -1L, systemString);
	}

	public void onHistoryArrived(Buddy buddy, String tid) {
		for (Listener l : listeners) {
			ConvHistoryListener cl = (ConvHistoryListener) l;
			cl.onHistoryArrived(buddy, tid);
		}
	}

	public void sendClearHistory(List<Account> accounts) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		JSONArray json_accounts = new JSONArray();
		for (int i = 0; i < accounts.size(); ++i) {
			JSONObject json_account = new JSONObject();
			try {
				json_account.put("uid", accounts.get(i).uid);
				json_account.put("proto", accounts.get(i).proto);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json_accounts.put(json_account);
		}

		parameters.put("accounts", json_accounts);

		send("convhistory", "clearHistory", parameters);
	}

	public void sendEnableSearch(Buddy buddy) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		JSONArray json_accounts = new JSONArray();
		JSONObject json_account = new JSONObject();
		try {
			json_account.put("uid", buddy.account_uid);
			json_account.put("proto", buddy.proto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json_accounts.put(json_account);

		parameters.put("accounts", json_accounts);
		if (buddy.isGroup()) {
			parameters.put("groups", buddy.getGid());
		}
		send("convhistory", "enableSearch", parameters);
	}

	public void sendEnableSearch(List<Account> accounts) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		JSONArray json_accounts = new JSONArray();
		for (int i = 0; i < accounts.size(); ++i) {
			JSONObject json_account = new JSONObject();
			try {
				json_account.put("uid", accounts.get(i).uid);
				json_account.put("proto", accounts.get(i).proto);
			} catch (JSONException e) {
			}

			json_accounts.put(json_account);
		}

		parameters.put("accounts", json_accounts);

		send("convhistory", "enableSearch", parameters);
	}

	public void sendGetConversation(Buddy buddy, String fId, long start_time, long end_time, int limit, boolean isEnd) {
		sendGetConversation(buddy.account_uid, buddy.proto, buddy.buid, fId, start_time, end_time, limit, isEnd);
	}

	public void sendGetConversation(String tid, String fId, long start_time, long end_time, int limit, boolean isEnd) {
		String[] uidProtoBuid = Util.getUidProtoBuid(tid);
		sendGetConversation(uidProtoBuid[0], Proto.fromString(uidProtoBuid[1]), uidProtoBuid[2], fId, start_time, end_time, limit, isEnd);
	}

	public void sendGetMessagesList(Buddy buddy, String message, long startTime, long endTime, int limit, int index) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		JSONArray json_accounts = new JSONArray();
		JSONObject json_account = new JSONObject();
		try {
			json_account.put("uid", buddy.account_uid);
			json_account.put("proto", buddy.proto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json_accounts.put(json_account);

		parameters.put("fId", "" + index);
		parameters.put("accounts", json_accounts);
		parameters.put("q", message);
		parameters.put("buddyid", buddy.buid);
		if (startTime > 0) {
			parameters.put("start_time", startTime);
		}
		if (endTime > 0) {
			parameters.put("end_time", endTime);
		}
		parameters.put("name", "getMessagesList");
		parameters.put("limit", limit);
		sendPhp("convhistory", "getMessagesList", "homepage/getMessageList", parameters);
	}

	public void sendGetMessagesList(List<Account> accounts, String message, long startTime, long endTime, int limit, int index) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		JSONArray json_accounts = new JSONArray();
		for (int i = 0; i < accounts.size(); ++i) {
			JSONObject json_account = new JSONObject();
			try {
				json_account.put("uid", accounts.get(i).uid);
				json_account.put("proto", accounts.get(i).proto);
			} catch (JSONException e) {
			}

			json_accounts.put(json_account);
		}

		parameters.put("fId", "" + index);
		parameters.put("accounts", json_accounts);
		parameters.put("q", message);
		parameters.put("buddyid", "");
		if (startTime > 0) {
			parameters.put("start_time", startTime);
		}
		if (endTime > 0) {
			parameters.put("end_time", endTime);
		}
		parameters.put("limit", limit);
		parameters.put("name", "getMessagesList");

		sendPhp("convhistory", "getMessagesList", "homepage/getMessageList", parameters);
	}

	public void sendGetRecent(String tid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String[] tidArray = Util.getUidProtoBuid(tid);
		params.put("uid", tidArray[0]);
		params.put("proto", Proto.fromString(tidArray[1]));
		params.put("fId", tid);
		params.put("isGroup", false);
		params.put("buddyid", tidArray[2]);
		params.put("name", "getRecentMessages");
		sendPhp("convhistory", "getRecentMessages", "homepage/getRecent", params);
	}

}
