package com.valdalia.iwi.async;

import android.os.AsyncTask;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * POSTs a body to a path under the gateway's HTTP base, off the main thread. With dispatchReply the
 * reply is JSON holding one incoming message ({"raw": ..., "data": ...}, e.g. "convhistory" or
 * "preference") or an array of them; each enters the dispatcher on the main thread, as messages
 * from the socket do. Failures are only logged as warnings, since errors are themselves reported
 * through this class.
 */
public class AsyncHttpPost extends AsyncTask<Void, Void, String> {

	private static final String TAG = AsyncHttpPost.class.getSimpleName();
	private static final int TIMEOUT = 30 * 1000;

	private final String path;
	private final String body;
	private final boolean dispatchReply;

	private AsyncHttpPost(String path, String body, boolean dispatchReply) {
		this.path = path;
		this.body = body;
		this.dispatchReply = dispatchReply;
	}

	/**
	 * May be called from any thread. Posts run in parallel with other AsyncTasks.
	 */
	public static void request(String path, String body, boolean dispatchReply) {
		new AsyncHttpPost(path, body, dispatchReply).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected String doInBackground(Void... params) {
		String base = IwiPreferences.getAddress(IwiPreferences.HTTP_BASE_URL, Constants.REST_RPC_POST_URL);
		// Callers pass paths both with and without the leading slash ("/user/error", "homepage/getRecent").
		String url = path.startsWith("/") ? base + path : base + "/" + path;
		HttpURLConnection conn = null;
		try {
			byte[] bytes = body.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("User-Agent", Util.userAgent);
			conn.setFixedLengthStreamingMode(bytes.length);

			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				IWILOG.w(TAG, "POST " + url + " answered " + code);
				return null;
			}
			return readAll(conn.getInputStream());
		}
		catch (IOException e) {
			IWILOG.w(TAG, "POST " + url + " failed: " + e);
			return null;
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String reply) {
		if (!dispatchReply || reply == null || reply.trim().length() == 0)
			return;

		try {
			Object value = new JSONTokener(reply).nextValue();
			if (value instanceof JSONArray) {
				JSONArray messages = (JSONArray) value;
				for (int i = 0; i < messages.length(); i++) {
					IWI.dispatcher.onMessage(messages.getJSONObject(i));
				}
			}
			else if (value instanceof JSONObject) {
				IWI.dispatcher.onMessage((JSONObject) value);
			}
			else {
				IWILOG.w(TAG, "reply to " + path + " is not a message: " + reply);
			}
		}
		catch (JSONException e) {
			IWILOG.w(TAG, "bad reply to " + path + ": " + e);
		}
	}

	static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}
}
