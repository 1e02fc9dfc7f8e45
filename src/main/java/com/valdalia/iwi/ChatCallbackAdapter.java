/*
 * Callback contract for a chat connection's lifecycle events, text or JSON messages, named JSON
 * events and JSON-array callbacks.
 */
package com.valdalia.iwi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ChatCallbackAdapter {
	
	void onConnectFailure();

	void onDisconnect();

	void onMessage(String message);

	void onMessage(JSONObject jsonObject);

	public void onConnect();

	public void callback(JSONArray args) throws JSONException;

	void on(String event, JSONObject json);

}
