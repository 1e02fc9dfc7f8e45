package com.valdalia.iwi.util;

/**
 * Base64 encoding (RFC 4648 alphabet, "=" padding, no line breaks), used to put binary data such as
 * crash dumps and icon bytes into text messages.
 */
public final class Base64Coder {

	private static final char[] MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64Coder() {
	}

	/**
	 * Encodes all of in. Every 3 bytes become 4 characters; a last group of 1 or 2 bytes is padded
	 * with "=" to 4 characters.
	 */
	public static char[] encode(byte[] in) {
		int len = in.length;
		char[] out = new char[((len + 2) / 3) * 4];
		int ip = 0;
		int op = 0;
		while (ip < len) {
			int i0 = in[ip++] & 0xff;
			int i1 = ip < len ? in[ip++] & 0xff : -1;
			int i2 = ip < len ? in[ip++] & 0xff : -1;
			out[op++] = MAP[i0 >>> 2];
			out[op++] = MAP[((i0 & 3) << 4) | (i1 < 0 ? 0 : i1 >>> 4)];
			out[op++] = i1 < 0 ? '=' : MAP[((i1 & 0xf) << 2) | (i2 < 0 ? 0 : i2 >>> 6)];
			out[op++] = i2 < 0 ? '=' : MAP[i2 & 0x3f];
		}
		return out;
	}
}
