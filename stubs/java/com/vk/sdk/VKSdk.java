/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. No VK page is shown:
 * authorize grants the asked scope at once and hands a new token to the listener on the main
 * thread, as the SDK does when its sign-in page returns. No session is kept between runs, so
 * wakeUpSession finds none.
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class VKSdk {

	/** The VK user id of the token the stand-in issues. */
	public static final String STAND_IN_USER_ID = "100001";

	private static VKSdkListener listener;

	private static String appId;

	public static void initialize(VKSdkListener sdkListener, String vkAppId) {
		listener = sdkListener;
		appId = vkAppId;
	}

	/**
	 * Restores a stored session. The stand-in stores none, so there is nothing to wake up.
	 */
	public static boolean wakeUpSession() {
		return false;
	}

	public static void authorize(String[] scope) {
		authorize(scope, false, false);
	}

	/**
	 * Hands a token for the scope to the listener, posted to the main thread. The access token
	 * names the app id and the granted scope: "vk-token:APPID:scope1,scope2,...".
	 */
	public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
		final VKSdkListener target = listener;
		if (target == null) {
			return;
		}
		final VKAccessToken token = new VKAccessToken(STAND_IN_USER_ID,
				"vk-token:" + appId + ":" + TextUtils.join(",", scope));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				target.onReceiveNewToken(token);
			}
		});
	}
}
