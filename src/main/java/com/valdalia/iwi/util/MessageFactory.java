/*
 * Builds a command message of the form {"cmd": name, "params": payload}. When a callback is given,
 * it is stored with the dispatcher first, and the returned id travels in the payload as
 * request_id. A JSONException is logged and yields null.
 */
package com.valdalia.iwi.util;

import com.valdalia.iwi.IWI;

import fj.F;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
    private final static String TAG = "MessageFactory";
    
    public static JSONObject createMessage(String messageName,
            Map messagePayload, String dataUrl, String dataName, F callback) {

        JSONObject jsonObject = null;

        try {

            jsonObject = new JSONObject();
            Map data = new HashMap();


            data.put("cmd", messageName);

            if (callback != null) {
                String requestId = IWI.dispatcher.storeCallback(callback);
                // Writes into the caller's map, so it must be mutable, and the caller sees the
                // added request_id.
                messagePayload.put("request_id", requestId);
            }

            // The payload is already a JSONObject, not a Map, so the outer encode stores it
            // unchanged as a nested object.
            data.put("params", JSONUtil.encode(messagePayload));

            jsonObject = JSONUtil.encode(data);

            return jsonObject;

        } catch (JSONException e) {
            IWILOG.e(TAG, e.toString());
            return null;
        }
    }
}
