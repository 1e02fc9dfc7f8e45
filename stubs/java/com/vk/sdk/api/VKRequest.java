/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. A request to the VK API:
 * it always completes, posted to the main thread.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

public class VKRequest {

	public final String methodName;

	public VKRequest(String methodName) {
		this.methodName = methodName;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new VKResponse(methodName));
			}
		});
	}

	public abstract static class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
		}
	}
}
