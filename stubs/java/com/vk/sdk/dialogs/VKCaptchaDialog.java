/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. Shows the error of a
 * captcha request on the top activity.
 */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private final VKError error;

	public VKCaptchaDialog(VKError error) {
		this.error = error;
	}

	public void show() {
		new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(error.toString()).show();
	}
}
