/*
 * STAND-IN for the ad network, an outside service that can't be had here. It is not the network's
 * library: it hands AdAdapter the content of a banner, a short line of text, and fetches nothing.
 */
package com.example.adnetwork;

public class AdSource {

	private static int served = 0;

	/**
	 * The content of the next banner, numbered in the order served: "Sponsored: ad 1", ...
	 */
	public static synchronized String nextBanner() {
		served++;
		return "Sponsored: ad " + served;
	}
}
