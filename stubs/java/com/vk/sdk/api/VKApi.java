/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. The API methods: only
 * users().get() is used.
 */
package com.vk.sdk.api;

public class VKApi {

	public static Users users() {
		return new Users();
	}

	public static class Users {
		public VKRequest get() {
			return new VKRequest("users.get");
		}
	}
}
