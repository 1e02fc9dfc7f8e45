package com.valdalia.iwi.util;

import com.valdalia.iwi.managers.IwiPreferences;

import java.util.Locale;

/**
 * Builds the address of a static map image centred on one marker. The public map service cannot be
 * reached from this build, so the image is asked of the gateway's HTTP base instead:
 * <base>/staticmap?center=lat,lng&zoom=z&size=WxH&markers=lat,lng
 */
public class GoogleStaticMapsBuilder {

	private int width;
	private int height;
	private int zoom;
	private double lat;
	private double lng;

	public GoogleStaticMapsBuilder setWidthHeightZoom(int width, int height, int zoom) {
		this.width = width;
		this.height = height;
		this.zoom = zoom;
		return this;
	}

	public GoogleStaticMapsBuilder setMarker(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
		return this;
	}

	/**
	 * The map image URL. Locale.US keeps a dot as the decimal separator.
	 */
	@Override
	public String toString() {
		String base = IwiPreferences.getAddress(IwiPreferences.HTTP_BASE_URL, Constants.REST_RPC_POST_URL);
		String point = String.format(Locale.US, "%.6f,%.6f", lat, lng);
		return base + "/staticmap?center=" + point + "&zoom=" + zoom + "&size=" + width + "x" + height
				+ "&markers=" + point;
	}
}
