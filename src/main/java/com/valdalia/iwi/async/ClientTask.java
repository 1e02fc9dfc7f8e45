package com.valdalia.iwi.async;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Signs a Skype account on through the gateway. The sign-on data Accounts gathered (username,
 * protocol, alias, history and, unless this is a relogin, password) are encoded on the worker
 * thread and go out as the "newaccount" command; the gateway answers with "authenticate" or
 * "login_failure" as for any other protocol.
 */
public class ClientTask extends SingleThreadedAsyncTask<Void, Void, JSONObject> {

	private static final String TAG = ClientTask.class.getSimpleName();

	private final Map<String, Object> data;

	public ClientTask(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	protected JSONObject doInBackground(Void... params) throws Exception {
		return JSONUtil.encode(data);
	}

	@Override
	protected void onPostExecute(JSONObject command) {
		IWILOG.i(TAG, "newaccount for " + data.get("username") + " " + data.get("protocol"));
		IWI.dispatcher.sendMessage("newaccount", command);
	}
}
