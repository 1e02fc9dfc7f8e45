/*
 * Routes each incoming server JSON message to one manager by its "raw" type, compared
 * case-insensitively. Ad policy, conversation history and preference messages are dispatched
 * first; any other message whose data carries a sessid different from the stored one is dropped,
 * and the rest go to the account, buddy list, IM, version, account or photo handlers, with unknown
 * types ignored.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.JSONUtil;

import org.json.JSONObject;

public class EventDispatcher {

	private static final String TAG = "EventDispatcher";

	public static void processIncomingMessage(JSONObject json) { //funcion public para procesar mensaje
		String type=JSONUtil.getString("raw", json);
		if ("set_ads_policy".equalsIgnoreCase(type)) { //need to parse here before we find sessid
			IWI.adManager.handleMessage(json);
			return;
		} else if ("convhistory".equalsIgnoreCase(type)) { // handled before the sessid check
			IWI.im.handleConvHistory(json);
			return;
		} else if ("preference".equalsIgnoreCase(type)) { // handled before the sessid check
			IWI.iwiPreferences.handleMessage(json);
			return;
		}

		// The filter lets a message through when data is missing, data has no sessid, or no sessid
		// preference is stored.
		JSONObject data = JSONUtil.getJSONObject("data", json);
		if (data != null) {
			String sessid = JSONUtil.getString("sessid", data);
			if (sessid != null && IWI.iwiPreferences.getPref("sessid") != null && !sessid.equalsIgnoreCase(IWI.iwiPreferences.getPref("sessid"))) {
				return;
			}

		}

		if ("authenticate".equalsIgnoreCase(type) || "account_info".equalsIgnoreCase(type) || "account_signed_off".equalsIgnoreCase(type)
				|| "login_failure".equalsIgnoreCase(type) || "session".equalsIgnoreCase(type)) {
			IWI.accounts.handleMessage(json);
		} else if ("buddy_info".equalsIgnoreCase(type) || "buddy_update".equalsIgnoreCase(type) || "buddy_icon".equalsIgnoreCase(type)
				|| "buddy_signed_on".equalsIgnoreCase(type) || "buddy_signed_off".equalsIgnoreCase(type) || "account_notify".equalsIgnoreCase(type)) {
			// Buddy Lists
			IWI.buddyList.handleMessage(json);
		} else if ("DATA".equalsIgnoreCase(type) || "typing".equalsIgnoreCase(type)) {
			IWI.im.handleMessage(json, true);
		} else if ("DATAM".equalsIgnoreCase(type)) {
			IWI.im.handleMessage(json, false);
		} else if ("android".equalsIgnoreCase(type)) {
			// These last three handlers get only the data object, which may be null if the message
			// had none.
			IWI.versionCheck.handleMessage(data);
		} else if ("iwi_account".equalsIgnoreCase(type)) {
			IWI.iwiAccount.handleMessage(data);
		} else if ("photo".equalsIgnoreCase(type)) {
			IWI.photos.handleMessage(data);
		}
	}

}
