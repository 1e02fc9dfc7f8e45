/*
 * STAND-IN for the VK Android SDK (VK sign-in service), an outside service that can't be had here.
 * Written from the calls SigninActivity makes; it is not the SDK's code. Gives the SHA-1
 * fingerprints of the app's signing certificates, as hex.
 */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class VKUtil {

	@SuppressWarnings("deprecation")
	public static String[] getCertificateFingerprint(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			if (info.signatures == null) {
				return new String[0];
			}
			String[] result = new String[info.signatures.length];
			for (int i = 0; i < info.signatures.length; i++) {
				Signature signature = info.signatures[i];
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					hex.append(String.format("%02X", b));
				}
				result[i] = hex.toString();
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
