/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. Keeps the activity the
 * SDK's dialogs show on.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

	private static Activity topActivity;

	public static Activity getTopActivity() {
		return topActivity;
	}

	public static void onCreate(Activity activity) {
		topActivity = activity;
	}

	public static void onResume(Activity activity) {
		topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (topActivity == activity) {
			topActivity = null;
		}
	}

	/**
	 * The stand-in starts no activities of its own, so no result is its own.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
