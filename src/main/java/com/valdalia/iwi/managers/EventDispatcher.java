package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.JSONUtil;

import org.json.JSONObject;

public class EventDispatcher {

	private static final String TAG = "EventDispatcher";

	/**
	 * Routes a message by its "raw" type; types not listed here are ignored.
	 */
	public static void processIncomingMessage(JSONObject json) { //funcion public para procesar mensaje
		String market_type=JSONUtil.getString("raw", json);
		if ("set_ads_policy".equalsIgnoreCase(market_type)) { //need to parse here before we find sessid
			IWI.adManager.handleMessage(json);
			return;
		} else if ("convhistory".equalsIgnoreCase(market_type)) { // handled before the sessid check
			IWI.im.handleConvHistory(json);
			return;
		} else if ("preference".equalsIgnoreCase(market_type)) { // handled before the sessid check
			IWI.iwiPreferences.handleMessage(json);
			return;
		}

		// Only the types below are filtered by session.
		JSONObject data = JSONUtil.getJSONObject("data", json);
		if (data != null) {
			String sessid = JSONUtil.getString("sessid", data);
			// Drops messages tagged with another session, comparing case-insensitively; a missing
			// sessid on either side, or no data object, lets the message through.
			if (sessid != null && IWI.iwiPreferences.getPref("sessid") != null && !sessid.equalsIgnoreCase(IWI.iwiPreferences.getPref("sessid"))) {
				return;
			}

		}

		if ("authenticate".equalsIgnoreCase(market_type) || "account_info".equalsIgnoreCase(market_type) || "account_signed_off".equalsIgnoreCase(market_type)
				|| "login_failure".equalsIgnoreCase(market_type) || "session".equalsIgnoreCase(market_type)) {
			IWI.accounts.handleMessage(json);
		} else if ("buddy_info".equalsIgnoreCase(market_type) || "buddy_update".equalsIgnoreCase(market_type) || "buddy_icon".equalsIgnoreCase(market_type)
				|| "buddy_signed_on".equalsIgnoreCase(market_type) || "buddy_signed_off".equalsIgnoreCase(market_type) || "account_notify".equalsIgnoreCase(market_type)) {
			// Buddy Lists
			IWI.buddyList.handleMessage(json);
		} else if ("DATA".equalsIgnoreCase(market_type) || "typing".equalsIgnoreCase(market_type)) {
			// DATA and typing pass true here, DATAM passes false.
			IWI.im.handleMessage(json, true);
		} else if ("DATAM".equalsIgnoreCase(market_type)) {
			IWI.im.handleMessage(json, false);
		} else if ("android".equalsIgnoreCase(market_type)) {
			IWI.versionCheck.handleMessage(data);
		} else if ("iwi_account".equalsIgnoreCase(market_type)) {
			IWI.iwiAccount.handleMessage(data);
		} else if ("photo".equalsIgnoreCase(market_type)) {
			IWI.photos.handleMessage(data);
		}
	}

}
