package com.valdalia.iwi.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad policy the gateway sends with set_ads_policy, e.g.
 * {"allow_optout": true, "opted_out": false, "iwi_account_opted_out": false}.
 * All three keys are required; a policy missing one fails to parse, and AdManager then keeps the
 * previous policy.
 */
public class AdPolicy {

	private final String json;
	private final boolean allowOptout;
	private final boolean optedOut;
	private final boolean iwiAccountOptedOut;

	public AdPolicy(JSONObject data) throws JSONException {
		allowOptout = data.getBoolean("allow_optout");
		optedOut = data.getBoolean("opted_out");
		iwiAccountOptedOut = data.getBoolean("iwi_account_opted_out");
		json = data.toString();
	}

	/**
	 * True when the user has bought the opt-out, so no ads are shown.
	 */
	public boolean hasOptedOut() {
		return optedOut;
	}

	/**
	 * True when the opt-out is also recorded for the user's IWI account.
	 */
	public boolean hasIwiAccountOptedOut() {
		return iwiAccountOptedOut;
	}

	/**
	 * True when the settings may offer the opt-out box.
	 */
	public boolean shouldAllowOptout() {
		return allowOptout;
	}

	/**
	 * The JSON text the policy was built from, which AdManager compares with a newly received one.
	 */
	@Override
	public String toString() {
		return json;
	}
}
