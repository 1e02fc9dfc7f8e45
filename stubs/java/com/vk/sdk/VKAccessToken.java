/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. The access token
 * VKSdk.authorize hands to the listener.
 */
package com.vk.sdk;

public class VKAccessToken {

	public final String userId;

	public final String accessToken;

	public VKAccessToken(String userId, String accessToken) {
		this.userId = userId;
		this.accessToken = accessToken;
	}
}
