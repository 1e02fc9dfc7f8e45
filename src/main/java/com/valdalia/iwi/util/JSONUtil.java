/*
 * Helpers that convert between Java maps, arrays and org.json objects and read typed values out of
 * a JSONObject. encode walks a Map recursively into nested JSONObjects, and MessageFactory uses it
 * to build outgoing messages. Readers differ in how they report an absent key: some return a
 * caller default, some return -1 or false, and some return null after logging or printing the
 * exception.
 */
package com.valdalia.iwi.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private final static String TAG = "JSONUtil";

    /**
     * Nested Map values become nested JSONObjects. Null values are stored as JSONObject.NULL so
     * the key stays in the output. Every key is cast to String, so a key of another type throws
     * ClassCastException.
     */
    public static JSONObject encode(Map map) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (entry.getValue() instanceof Map) {
                jsonObject.put((String) entry.getKey(), encode((Map) entry.getValue()));
            } else {
                Object value = entry.getValue();
                jsonObject.put((String) entry.getKey(), value != null ? value : JSONObject.NULL);
            }
        }
        return jsonObject;
    }

    /**
     * Returns null instead of throwing if put raises JSONException.
     */
    public static JSONObject forPair(String key, Object value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static Boolean getBoolean(String key, JSONObject jsonObject,
            Boolean defaultValue) {
        // The key's presence decides between the stored value and the default, so a present but
        // non-boolean value gives false rather than the default.
        return jsonObject.has(key) ? Boolean.valueOf(jsonObject.optBoolean(key)) : defaultValue;
    }

    public static boolean getBoolean(String key, JSONObject jsonObject) {
        return jsonObject.optBoolean(key);
    }

    public static int getInt(String key, JSONObject jsonObject) {
        // An absent or non-numeric value gives -1, which cannot be told apart from a stored -1.
        return jsonObject.optInt(key, -1);
    }

    public static Integer getInteger(String key, JSONObject jsonObject,
            Integer defaultValue) {
        // A present but non-numeric value gives 0, not defaultValue.
        return jsonObject.has(key) ? Integer.valueOf(jsonObject.optInt(key)) : defaultValue;
    }

    public static JSONArray getJSONArray(String key, JSONObject jsonObject) {
        return jsonObject.optJSONArray(key);
    }

    public static JSONObject getJSONObject(String key, JSONObject jsonObject) {
        return jsonObject.optJSONObject(key);
    }

    public static List getList(String key, JSONObject jsonObject) {
        JSONArray jsonArray = null;
        try {
            // Throws when the key is absent or not an array, and the method then returns null.
            jsonArray = jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonArrayToList(jsonArray);
    }

    public static long getLong(String key, JSONObject jsonObject) {
        return jsonObject.optLong(key, -1);
    }

    public static String getString(String key, JSONObject jsonObject) {
        try {
            // isNull is true for a missing key as well as for JSONObject.NULL, so both return null
            // without reaching getString.
            return jsonObject.isNull(key) ? null : String
                    .copyValueOf(jsonObject.getString(key).toCharArray());
        } catch (JSONException e) {
            IWILOG.e(TAG, e.toString());
        }
        return null;
    }

    public static List jsonArrayOfArrayToList(JSONArray jsonArray) {
        return jsonArrayToList(jsonArray);
    }

    public static List jsonArrayToList(JSONArray jsonArray) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Elements that fail to read are logged and skipped, so the list can be shorter
                // than the array.
                list.add(jsonArray.get(i));
            } catch (JSONException e) {

                IWILOG.e(TAG, e.toString());
            }
        }
        return list;
    }

    public static String optString(String key, JSONObject jsonObject,
            String defaultValue) {
        try {
            // defaultValue survives when the key is absent, null, or unreadable as a string.
            if (!jsonObject.isNull(key) && jsonObject.has(key)) {
                defaultValue = String.copyValueOf(jsonObject.getString(key)
                        .toCharArray());
            }
        } catch (JSONException e) {
            IWILOG.e(TAG, e.toString());
        }
        return defaultValue;
    }

    public static JSONArray toJsonArray(String[] strings) {
        JSONArray jsonArray = new JSONArray();
        for (String string : strings) {
            jsonArray.put(string);
        }
        return jsonArray;
    }

}
