package com.valdalia.iwi.ads;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.adnetwork.AdSource;
import com.valdalia.iwi.R;
import com.valdalia.iwi.managers.AdManager;
import com.valdalia.iwi.util.IWILOG;

/**
 * Shows ad banners in the R.id.ad_placeholder of the fragment it is bound to. AdManager keeps one
 * adapter per fragment class; the fragment starts it when it becomes visible and stops it when it
 * is hidden. Each banner put on screen is counted with AdManager.adSeen.
 */
public class AdAdapter {

	private static final String TAG = "AdAdapter";

	private Fragment boundFragment;

	private boolean started = false;

	/**
	 * The banner currently in the placeholder, or null.
	 */
	private View banner = null;

	public AdAdapter(Fragment f) {
		boundFragment = f;
	}

	/**
	 * A new instance of the same fragment class takes over the adapter; the banner of the old
	 * instance's view is forgotten.
	 */
	public void setBoundFragment(Fragment f) {
		if (boundFragment != f) {
			boundFragment = f;
			banner = null;
		}
	}

	public void start() {
		IWILOG.i(TAG, "start");
		started = true;
	}

	/**
	 * Stops showing ads and takes the banner off the screen.
	 */
	public void stop() {
		IWILOG.i(TAG, "stop");
		started = false;
		removeBanner();
	}

	/**
	 * Puts a banner from the ad source into the placeholder and counts it, unless the adapter is
	 * stopped, the user has opted out of ads, or a banner is already showing there.
	 */
	public void showAd() {
		if (!started) {
			return;
		}
		if (AdManager.getInstance().hasOptedOut()) {
			IWILOG.i(TAG, "opted out, no ad");
			removeBanner();
			return;
		}
		ViewGroup placeholder = getPlaceholder();
		if (placeholder == null) {
			return;
		}
		if (banner != null && banner.getParent() == placeholder) {
			return;
		}
		TextView bannerView = new TextView(boundFragment.getActivity());
		bannerView.setText(AdSource.nextBanner());
		bannerView.setGravity(Gravity.CENTER);
		bannerView.setBackgroundColor(Color.LTGRAY);
		bannerView.setTextColor(Color.BLACK);
		placeholder.removeAllViews();
		placeholder.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		placeholder.setVisibility(View.VISIBLE);
		banner = bannerView;
		AdManager.getInstance().adSeen();
	}

	private ViewGroup getPlaceholder() {
		if (boundFragment == null || boundFragment.getView() == null) {
			return null;
		}
		return (ViewGroup) boundFragment.getView().findViewById(R.id.ad_placeholder);
	}

	private void removeBanner() {
		if (banner == null) {
			return;
		}
		if (banner.getParent() != null) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
		ViewGroup placeholder = getPlaceholder();
		if (placeholder != null) {
			placeholder.setVisibility(View.GONE);
		}
		banner = null;
	}
}
