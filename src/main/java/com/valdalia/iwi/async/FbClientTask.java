package com.valdalia.iwi.async;

import java.util.Map;

/**
 * Signs a new-protocol Facebook account (its uid is an e-mail address) on through the gateway, the
 * same way ClientTask does for Skype. Accounts puts the uid in as the alias and adds "relogin"
 * when the account is being signed on again.
 */
public class FbClientTask extends ClientTask {

	public FbClientTask(Map<String, Object> data) {
		super(data);
	}
}
