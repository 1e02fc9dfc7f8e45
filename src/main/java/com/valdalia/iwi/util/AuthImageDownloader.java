package com.valdalia.iwi.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.valdalia.iwi.managers.IwiPreferences;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader for the image loader. The data classes name images on the gateway by
 * server-relative paths ("/avatars/...", "/o/...", "/b/iwi/..."); those are fetched from the
 * gateway's HTTP base. Full http(s), file, content, assets and drawable Uris load as usual.
 */
public class AuthImageDownloader extends BaseImageDownloader {

	public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		if (imageUri.startsWith("/")) {
			String base = IwiPreferences.getAddress(IwiPreferences.HTTP_BASE_URL, Constants.REST_RPC_POST_URL);
			return getStreamFromNetwork(base + imageUri, extra);
		}
		return super.getStream(imageUri, extra);
	}
}
