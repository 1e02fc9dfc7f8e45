/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. Receives the outcome of
 * an authorization.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {

	public abstract void onCaptchaError(VKError captchaError);

	public abstract void onTokenExpired(VKAccessToken expiredToken);

	public abstract void onAccessDenied(VKError authorizationError);

	public abstract void onReceiveNewToken(VKAccessToken newToken);

	public abstract void onAcceptUserToken(VKAccessToken token);
}
