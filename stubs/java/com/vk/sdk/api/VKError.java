/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. An error from the VK
 * service.
 */
package com.vk.sdk.api;

public class VKError {

	private final String message;

	public VKError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "VKError: " + message;
	}
}
