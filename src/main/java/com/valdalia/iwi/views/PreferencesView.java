/*
 * Settings screen that combines a preference list loaded from XML with a custom layout of buttons,
 * a version line and a colour strip that reflects the current prim. During onCreate it adds the ad
 * opt-out checkbox (only when an ad has been seen and the ad policy allows opting out), then the
 * history-delete and account-reset entries, and subscribes to status changes. The ad checkbox is
 * kept in step with the AdManager while the screen is in front: the screen subscribes in onResume,
 * unsubscribes in onPause, and re-syncs on each policy change.
 */
package com.valdalia.iwi.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.ads.AdPolicy;
import com.valdalia.iwi.managers.AdManager;
import com.valdalia.iwi.managers.StatusListener;
import com.valdalia.iwi.preferences.StyledCheckBoxPreference;
import com.valdalia.iwi.preferences.StyledPreference;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

public class PreferencesView extends PreferenceActivity implements StatusListener, AdManager.AdListener {
	private static final String TAG = "PreferencesView";

	/**
	 * Syncs the "disableAds" checkbox with the opt-out state; it does nothing when no preference
	 * with that key exists. Once opted out, the box is also disabled so it cannot be unchecked; a
	 * false value never re-enables it.
	 */
	private void checkAdBox(boolean optedOut) {
		final CheckBoxPreference cbp = (CheckBoxPreference) this.findPreference("disableAds");
		if (cbp != null) {
			cbp.setChecked(optedOut);
			if (optedOut) {
				cbp.setEnabled(false);
				cbp.setShouldDisableView(true);
			}
		}
	}

	/**
	 * Appends a reset entry to the "accountPrefs" category; nothing is added if that category is
	 * missing. A click opens a confirmation dialog, and only OK performs the reset.
	 */
	private void clearAccountsPref() {
		final PreferenceCategory pc = (PreferenceCategory) findPreference("accountPrefs");
		if (pc != null) {
			final StyledPreference sp = new StyledPreference(this);
			sp.setKey("clearAccounts");
			sp.setSummary(R.string.preference_reset_summary);
			sp.setTitle(R.string.preference_reset);
			sp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesView.this);
					builder.setTitle(R.string.preference_reset);
					builder.setMessage(R.string.preference_reset_summary);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Signs off every account before deleting the stored accounts, then
							// leaves this screen for the home screen.
							IWI.accounts.signOffAll();
							IWI.accounts.deleteAllAccountsFromDevice();
							dialog.dismiss();
							Util.goHome(PreferencesView.this);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.create().show();
					return true;
				}
			});
			pc.addPreference(sp);
		}
	}

	/**
	 * Appends a delete-history entry to the same category as the reset entry; its OK button sends
	 * the clear request for the currently online accounts only.
	 */
	private void deleteChatHistoryPref() {
		final PreferenceCategory pc = (PreferenceCategory) findPreference("accountPrefs");
		if (pc != null) {
			final StyledPreference sp = new StyledPreference(this);
			sp.setKey("deleteChatHistory");
			sp.setSummary(R.string.preference_delete_history_summary);
			sp.setTitle(R.string.preference_delete_history);
			sp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesView.this);
					builder.setTitle(R.string.delete_history_dialog_head);
					builder.setMessage(R.string.delete_history_dialog_body);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Accounts that are signed off at this moment are not included in the
							// clear request.
							IWI.convhistory.sendClearHistory(IWI.accounts.getOnlineAccounts());

							Util.showToast(PreferencesView.this, R.string.delete_history_dialog_res,
									Toast.LENGTH_LONG);

							// for closing alert dialog
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					return true;
				}
			});
			pc.addPreference(sp);
		}
	}

	/**
	 * Writes the app name and package versionName into the version text view; if the package
	 * lookup throws, the text is left as the layout defines it.
	 */
	private void displayVersionName() {
		try {
			final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final String version = pinfo.versionName;
			final String appName = "IWI";
			((TextView) this.findViewById(R.id.version)).setText(appName + " " + version);
		} catch (final PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Creates the "disableAds" checkbox at runtime, so checkAdBox has something to update only
	 * after this has run.
	 */
	private void enableAdBox() {
		final PreferenceCategory pc = (PreferenceCategory) findPreference("accountPrefs");
		if (pc != null) {
			final StyledCheckBoxPreference cbp = new StyledCheckBoxPreference(this);
			cbp.setKey("disableAds");
			cbp.setSummary(R.string.preference_disable_ads_summary);
			cbp.setTitle(R.string.preference_disable_ads);
			pc.addPreference(cbp);
		}
	}

	@Override
	public void onAdAvailable() {
	}

	/**
	 * Called by AdManager while subscribed, which is between onResume and onPause; the box is
	 * synced only once an ad has been seen.
	 */
	@Override
	public void onAdPolicyChanged(AdPolicy adPolicy) {
		IWILOG.i(TAG, "on policy changed");
		if (AdManager.getInstance().hasSeenAd()) {
			checkAdBox(AdManager.getInstance().hasOptedOut());
		}
	}

	@Override
	public void onAdUnavailable() {
	}

	private void onShareButtonClick(View target) {
		Util.launchShare(PreferencesView.this);
	}

	/**
	 * The order matters: preferences must be loaded before findPreference calls, and the content
	 * view must be set before the findViewById calls in displayVersionName, setupClickListeners
	 * and updatePrim.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IWILOG.i(TAG, "in onCreate()");
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		setContentView(R.layout.preferences_view);

		displayVersionName();

		setupClickListeners();
		// The opt-out box is only offered when an ad has been seen and a non-null policy allows
		// opt-out; otherwise it is never added.
		if (AdManager.getInstance().hasSeenAd()) {
			if ((AdManager.getInstance().getAdPolicy() != null)
					&& AdManager.getInstance().getAdPolicy().shouldAllowOptout()) {
				enableAdBox();
				checkAdBox(AdManager.getInstance().hasOptedOut());
			}
		}
		deleteChatHistoryPref();
		clearAccountsPref();
		// Status subscription lasts from creation to onDestroy, unlike the ad subscription, which
		// is tied to resume and pause.
		IWI.status.subscribe(this);
		updatePrim();
	}

	@Override
	protected void onDestroy() {
		IWI.status.unsubscribe(this);
		super.onDestroy();
	}

	/**
	 * Unsubscribes from ad callbacks so that policy changes are not delivered while the screen is
	 * paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AdManager.getInstance().unsubscribe(this);
		IWI.appActivity.activityPause(this);
	}

	public void onRateApplicationClick(View target) {
		Util.goToMarket(PreferencesView.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IWI.appActivity.activityResume(this);
		AdManager.getInstance().subscribe(this);
		// Re-syncs on each resume because the opt-out state may have changed while the screen was
		// hidden.
		checkAdBox(AdManager.getInstance().hasOptedOut());
	}

	/**
	 * Opens a send chooser for a feedback message whose subject carries the app version; the
	 * recipient is fixed in the intent.
	 */
	public void onSendFeedbackClick(View target) {
		IWILOG.i(TAG, "in onSendFeedbackClick()");
		final Intent intent = new Intent(Intent.ACTION_SEND);
		final String subject = "Feedback regarding the Android app version " + Util.appVersion;

		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message/rfc822 type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");

		startActivityForResult(Intent.createChooser(intent, getString(R.string.feedback)), 0);
	}

	@Override
	public void onStatusChanged() {
		updatePrim();
	}

	/**
	 * Wires the layout buttons to their handlers; tapping the version row, like the rate button,
	 * opens the market page.
	 */
	private void setupClickListeners() {
		findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendFeedbackClick(v);
			}
		});
		findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRateApplicationClick(v);
			}
		});
		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareButtonClick(v);
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.version_wrap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.goToMarket(PreferencesView.this);
			}
		});

		setupPrefClick("about", "https://www.app.example/about");
		setupPrefClick("help", "https://www.app.example/help");
		setupPrefClick("privacy", "https://www.app.example/privacy");
		setupPrefClick("terms", "https://www.app.example/terms");
	}

	/**
	 * Opens the given URL in a viewer when the preference is tapped. The key must exist in the
	 * loaded preferences XML, since a missing key makes findPreference return null and this call
	 * throws.
	 */
	private void setupPrefClick(String title, final String url) {
		findPreference(title).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
	}

	/**
	 * Colours the indicator line from the current prim; it is called at creation and on each
	 * status change.
	 */
	private void updatePrim() {
		final int color = Util.getPrimColor(IWI.status.getPrimitive());
		findViewById(R.id.prim_indicator_line).setBackgroundColor(color);
	}
}
