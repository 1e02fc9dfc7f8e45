/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. The answer to a VKRequest
 * (its content is not read).
 */
package com.vk.sdk.api;

public class VKResponse {

	public final String methodName;

	public VKResponse(String methodName) {
		this.methodName = methodName;
	}
}
