/*
 * Signs a user in with Google OAuth for the protocol named by the "extra_proto" extra and returns
 * the credentials to the activity that started it. Once the app service is bound, or when a
 * connected broadcast arrives, setupList either lists the device's Google accounts and hands the
 * chosen one to GoogleSigninActivity, or falls back to the web sign-in dialog from showWebView. A
 * Google Play reply is handled in onActivityResult and a web reply in onOAuthResult; both finish
 * with "uid" and "password" extras. A service disconnect, a cancelled child activity or a closed
 * web dialog ends the activity.
 */
package com.valdalia.iwi.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.dialogs.OAuthDialog;
import com.valdalia.iwi.managers.IwiAccountListener;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GTalkOAuth extends IWIActivity implements IwiAccountListener {
    /**
     * Tag of the web sign-in dialog, so dismissDialogIfShowing and onSaveInstanceState can find it
     * after a recreation.
     */
    private static final String DIALOG_TAG = "dialog_tag";

    // Request codes for endpoint Activity calls
    public static final int REQ_AUTH = 2;
    /**
     * Request code for GoogleSigninActivity; onActivityResult reads the token and account only
     * under this code.
     */
    public static final int REQ_GOOGLE_TOKEN = 3;

    // Intent extras
    public static final String KEY_IS_WEB_VIEW = "isWebView";

    public static final String TAG = "GTalkOAuth";

    private static final Map<Proto, String> PROTO_TO_OAUTH_URL = Collections.unmodifiableMap(new HashMap<Proto, String>() {
    });

    private static final Map<String, Proto> SERVICE_TO_PROTO = Collections.unmodifiableMap(new HashMap<String, Proto>() {
    });

    /**
     * Set once in onCreate from the "extra_proto" extra. Only PROTO_GTALKC gets the account list;
     * any other value goes straight to the web dialog.
     */
    private Proto proto;
    /**
     * Registered in onCreate and unregistered in onDestroy. Each connected broadcast builds the
     * list again, and a disconnected one ends the activity without setting a result.
     */
    private final BroadcastReceiver serviceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IWILOG.i("ServiceListener", "onReceive intent: " + intent);
            if (intent != null && intent.getAction().equals(IWI.ACTION_SERVICE_CONNECTED)) {
                setupList();
            }
            if (intent != null && intent.getAction().equals(IWI.ACTION_SERVICE_DISCONNECTED)) {
                finish();
            }
        }
    };

    /**
     * Removes any dialog the fragment manager restored from saved state, so at most one dialog is
     * open once onCreate has made its choice. An IllegalStateException from dismiss is logged and
     * not propagated.
     */
    private void dismissDialogIfShowing() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(DIALOG_TAG) != null) {
            try {
                ((OAuthDialog) fm.findFragmentByTag(DIALOG_TAG)).dismiss();
            } catch (IllegalStateException e) {
                IWILOG.e(TAG, "" + e);
            }
        }
    }

    public static Account getFirstGoogleAccount(Context context) {
        final Account[] accounts = getGoogleAccounts(context);
        // Null when the device has no Google account; otherwise the first account AccountManager
        // reports.
        return accounts.length == 0 ? null : accounts[0];
    }

    public static Account[] getGoogleAccounts(Context context) {
        final AccountManager mgr = AccountManager.get(context);
        // Only accounts of type "com.google"; an empty array when there are none.
        return mgr.getAccountsByType("com.google");
    }

    /**
     * False both when Play services answer with anything other than SUCCESS and when its classes
     * fail to load. Either way the caller falls back to the web dialog.
     */
    private boolean isGooglePlayAvailable() {
        try {
            final int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            return response == ConnectionResult.SUCCESS;
        } catch (ExceptionInInitializerError | NoClassDefFoundError ignored) {
            return false;
        }

    }

    private void registerServiceListener() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(IWI.ACTION_SERVICE_CONNECTED);
        filter.addAction(IWI.ACTION_SERVICE_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceListener, filter);
    }

    /**
     * Chooses the sign-in route. For PROTO_GTALKC with at least one Google account and Play
     * services present, it fills R.id.list; every other case opens the web dialog. It can run more
     * than once, from onCreate and from each connected broadcast, and each run sets a fresh
     * adapter.
     */
    private void setupList() {
        if (proto == Proto.PROTO_GTALKC) {
            final ArrayList<Account> list = Util.asArrayList(getGoogleAccounts(this));
            // If no accounts found, show WebView
            if (list.size() == 0) {
                IWILOG.w(TAG, "no google accounts found");
                showWebView();
                return;
            }

            // If Google Play not available, show WebView
            if (!isGooglePlayAvailable()) {
                IWILOG.w(TAG, "Google Play services is not available");
                showWebView();
            } else {
                // Add an "Other" entry that falls back to the WebView
                list.add(new Account("Other", "other"));

                // Each row shows only the account name. The "Other" sentinel is always last: with
                // two device accounts the list holds three rows, and row 2 is "Other".
                final BaseAdapter adapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return list.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Inflates a new row on every call and does not reuse convertView. With
                        // attachToRoot false, the ListView attaches the row itself.
                        final View row = getLayoutInflater().inflate(R.layout.gtalk_oauth_entry, parent, false);

                        ((TextView) row.findViewById(R.id.name)).setText(list.get(position).name);

                        return row;
                    }
                };
                final ListView listView = (ListView) findViewById(R.id.list);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // If user selects other, use webView
                        if (position == list.size() - 1) {
                            showWebView();
                        } else {
                            // Otherwise use google play
                            final Account account = list.get(position);
                            // GoogleSigninActivity gets the account name as "uid", so it skips its
                            // own account picker. Its reply comes back to onActivityResult under
                            // REQ_GOOGLE_TOKEN.
                            final Intent intent = new Intent(GTalkOAuth.this, GoogleSigninActivity.class);
                            intent.putExtra("uid", account.name);
                            GTalkOAuth.this.startActivityForResult(intent, REQ_GOOGLE_TOKEN);
                        }
                    }
                });
            }
        } else {
            showWebView();
        }
    }

    /**
     * Opens the web sign-in dialog on Google's authorization endpoint. Once the dialog is shown,
     * dismissing it finishes this activity.
     */
    private void showWebView() {
        FragmentManager fm = getSupportFragmentManager();
        Object[] loginParams = {"messenger.example", PROTO_TO_OAUTH_URL.get(proto), IWI.dispatcher.getSSID(), "oauth_login&scope=chat"};
        // Scopes are space-separated. response_type=code asks for an authorization code,
        // access_type=offline asks for a refresh token on exchange, and approval_prompt=force
        // shows the consent screen every time.
        String login_url = "https://accounts.google.com/o/oauth2/auth?scope="
            + "https://www.googleapis.com/auth/googletalk https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile" + "&response_type=code"
            + "&approval_prompt=force&access_type=offline&redirect_uri=https://www.messenger.example/homepage/googleoauth"
            + "&client_id=YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
        OAuthDialog dlg = OAuthDialog.newInstance(login_url, PROTO_TO_OAUTH_URL.get(proto));
        dlg.setListener(new OAuthDialog.OAuthDialogListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                IWILOG.i(TAG, "onDismiss dialog: " + dialog);
                finish();
            }

            @Override
            public void onError(String url, String description) {

            }
        });
        // Added under DIALOG_TAG so a later recreation can find and replace it.
        dlg.show(fm, DIALOG_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result is not OK, this might happen if user hits back
        if (resultCode != RESULT_OK) {
            // The result code is forwarded for any request code, so a cancelled
            // GoogleSigninActivity also cancels this activity.
            setResult(resultCode);
            finish();
        } else if (requestCode == REQ_GOOGLE_TOKEN) {
            // Result of the Google Play account selection from setupList()
            Bundle extras = data.getExtras();
            String uid = extras.getString("account");
            String token = extras.getString("token");
            // The signin reply names the account "account". Callers of this activity receive it as
            // "uid" next to the token as "password", as from onOAuthResult.
            setResult(RESULT_OK, new Intent().putExtra("password", token).putExtra("uid", uid));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.oauth_activity);
        Intent intent = getIntent();
        // Read before setupList or showWebView can run, since both branch on proto or look it up.
        proto = Proto.fromString(intent.getStringExtra("extra_proto"));

        setActionBarAsBack();
        // Paired with the unsubscribe in onDestroy.
        IWI.iwiAccount.subscribe(this);

        // Runs before the listener is registered and before the list or dialog is set up.
        dismissDialogIfShowing();

        // Registered before binding, so the connected broadcast builds the list once bound.
        registerServiceListener();
        if (!IWI.getInstance().isServiceBound()) {
            IWI.getInstance().startAndBindIwiService(false);
        } else {
            // Only setup list of Google accounts
            // If dialog is not open
            if (bundle == null || !bundle.getBoolean("dialogOpen")) {
                setupList();
            } else {
                // The restored dialog was dismissed above; a new one takes its place.
                showWebView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes registerServiceListener and the subscribe in onCreate, so no broadcast or account
        // callback reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceListener);
        IWI.iwiAccount.unsubscribe(this);
    }

    @Override
    public void onOAuthResult(JSONObject edata) {
        IWILOG.i(TAG, "onOAuthResult edata: " + edata);
        // uid comes from the "email" field, and the whole JSON text is returned as "password". The
        // Play route instead returns a "CODE:"-prefixed token as the password.
        final String uid = JSONUtil.getString("email", edata);
        final String alias = JSONUtil.getString("alias", edata);
        final Proto serviceProto = Proto.PROTO_GTALKC;
        if (serviceProto == null) {
            IWILOG.e(TAG, "null proto service: gtalk uid: " + uid);
        }
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.putExtra("alias", alias);
        intent.putExtra("password", edata.toString());

        // The web dialog is closed before the result is set and the activity finishes.
        dismissDialogIfShowing();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Whether the web page dialog is showing; onCreate shows it again, or rebuilds the list.
        outState.putBoolean("dialogOpen", getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) != null);
        super.onSaveInstanceState(outState);
    }
}
