/*
 * Hosts an OAuth login page in a WebView inside a dialog fragment. newInstance stores the start
 * URL and a service label in the arguments; onActivityCreated reads them, builds a loading spinner
 * and then loads the page with cookies cleared and caching off. The inner WebViewClient shows the
 * spinner when a page starts and hides it when it finishes. When a page under a fixed success
 * prefix finishes, it hands the parsed JSON to the hosting IWIActivity. On load errors it reports
 * to the listener and dismisses the dialog, and dismissal is forwarded to the listener set through
 * setListener.
 */
package com.valdalia.iwi.dialogs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.IWIActivity;
import com.valdalia.iwi.util.IWILOG;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthDialog extends DialogFragment {
	public final static String TWITTER_DIALOG_TAG = "twitter_dialog_tag";
	public final static String LINKEDIN_DIALOG_TAG = "linkedin_dialog_tag";
	public final static String GOOGLE_DIALOG_TAG = "google_dialog_tag";

	public final static String TWITTER_STRING = "twitter";
	public final static String LINKEDIN_STRING = "linkedin";
	public final static String GOOGLE_STRING = "google2";

	/**
	 * Format template whose four %s slots take, in order, host, service, ssid and callback.
	 */
	public final static String BASE_OAUTH_URL = "https://%s/s/oauth/login?service=%s&ssid=%s&callback=%s";

	private static final String URL_KEY = "url";
	private static final String WHICH_KEY = "which";

	/**
	 * Host callbacks: onError gets the WebView's error description plus the label this dialog was
	 * created with; onDismiss fires after the fragment's own dismissal handling.
	 */
	public interface OAuthDialogListener {
		public void onError(String error, String what);

		public void onDismiss(DialogInterface dialog);
	}

	private static final String TAG = OAuthDialog.class.getSimpleName();
	private String mUrl;
	private String mWhich;
	private ProgressDialog mSpinner;
	private OAuthDialogListener mListener;

	public static OAuthDialog newInstance(final String url, final String which) {
		OAuthDialog dialog = new OAuthDialog();
		Bundle params = new Bundle();
		params.putString(URL_KEY, url);
		params.putString(WHICH_KEY, which);
		dialog.setArguments(params);
		return dialog;
	}

	public OAuthDialog() {
	}

	/**
	 * Must run after onCreateView, since it finds the WebView through getView(), and after mUrl
	 * and mWhich are set, or the client and the load get null.
	 */
	private void setupWebView() {
		android.webkit.WebView webview = (android.webkit.WebView) getView().findViewById(R.id.twitter_oauth_webview);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setWebViewClient(new MyWebViewClient(mWhich));
		webview.getSettings().setJavaScriptEnabled(true);

		// All cookies are removed before loading, so the login page starts without an earlier
		// session.
		CookieSyncManager.createInstance(getActivity());
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.removeAllCookie();

    	webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.loadUrl(mUrl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are read again here, so the values from newInstance replace any restored in
		// onCreate.
		mUrl = getArguments().getString(URL_KEY);
		mWhich = getArguments().getString(WHICH_KEY);
		mSpinner = new ProgressDialog(getActivity());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getActivity().getResources().getString(R.string.loading_label));

		setupWebView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mUrl = savedInstanceState.getString("url");
			mWhich = savedInstanceState.getString("which");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
		// A window feature must be requested before the dialog's content is set, so it is done
		// while the view is created.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.verification_twitter_oauth, container, false);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		IWILOG.i(TAG, "onDismiss");
		if (mListener != null) {
			mListener.onDismiss(dialog);
		}
	}

	public void setListener(OAuthDialogListener listener) {
		mListener = listener;
	}

	private class MyWebViewClient extends WebViewClient {

		private final String which;
		public MyWebViewClient(String which) {
			this.which = which;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// On the success page the part after "json/" is URL-decoded and parsed; e.g. the
			// suffix %7B%22a%22%3A1%7D decodes to {"a":1}. If parsing fails, obj stays null and
			// onOAuthResult still receives null.
			if (url.startsWith("https://www.imclient.example/homepage/googlesuccess/json/")) {
				String[] urlParameters = url.split("json/");
				String code = Uri.decode(urlParameters[1]);
				JSONObject obj = null;
				try {
					obj = new JSONObject(code);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				IWIActivity act = (IWIActivity)getActivity();
				act.onOAuthResult(obj);
			}
			
			// The spinner is hidden after every finished page, the success page included; an
			// exception while dismissing it is ignored.
			try {
				if (mSpinner != null && mSpinner.isShowing()) {
					mSpinner.dismiss();
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try {
				mSpinner.show();
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			IWILOG.e(TAG, "onReceivedError for url " + failingUrl + ": " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);

			// The error is reported before dismiss(), so the listener sees onError ahead of
			// onDismiss.
			if (mListener != null) {
				mListener.onError(description, which);
			}

			try {
				dismiss();
			} catch (Exception e) {
				IWILOG.e(TAG, e.getMessage());
			}
		}

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			IWILOG.e(TAG, "ssl error: " + error);
		}
		
	}
}
