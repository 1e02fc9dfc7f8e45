/*
 * Obtains a Google authorization code for one device account and returns it to the caller.
 * onCreate takes the account from a "uid" extra or, failing that, launches Google's account
 * picker, whose answer reaches onActivityResult. That method starts an AsyncGoogleAuth task, and
 * starts it again after an approved REQUEST_AUTH. The task reports through the Callback methods,
 * which either return "token" and "account" extras or finish without a result. A running task is
 * kept across configuration changes, and its callback is moved to the new instance.
 */
package com.valdalia.iwi.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.AccountPicker;
import com.valdalia.iwi.async.AsyncGoogleAuth;
import com.valdalia.iwi.dialogs.OAuthDialog;
import com.valdalia.iwi.managers.IwiAccountListener;

public class GoogleSigninActivity extends IWIActivity implements IwiAccountListener, OAuthDialog.OAuthDialogListener,
        AsyncGoogleAuth.Callback {
    /**
     * A RESULT_OK under this code restarts the auth task for the saved accountName; any other
     * result finishes.
     */
    private static final int REQUEST_AUTH = 9;
    private static final int CHOOSE_ACCOUNT = 1;
    private String accountName = null;
    private AsyncGoogleAuth asyncGoogleAuth = null;

    private static Intent createAccountChooserIntent() {
        // Limited to "com.google" accounts, with no preselected account and no forced prompt.
        return AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
    }

    private void startGoogleAuth() {
        // The "oauth2:server:client_id:...:api_scope:..." form asks for a one-time server code for
        // the space-separated scopes. onGoogleAuthResult returns that code with a "CODE:" prefix.
        asyncGoogleAuth = new AsyncGoogleAuth(this, this, accountName, "oauth2:server:client_id:YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com:api_scope:https://www.googleapis.com/auth/googletalk"
            + " https://www.googleapis.com/auth/userinfo.email" + " https://www.googleapis.com/auth/plus.login");
        asyncGoogleAuth.execute();
    }

    @SuppressWarnings("deprecation")
    public static boolean supportsAccountChooser(PackageManager packageManager) {
        final Intent chooseAccountIntent = createAccountChooserIntent();
        // True when at least one activity can handle the picker intent.
        return packageManager.queryIntentActivities(chooseAccountIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    public Activity getActivity() {
        // Gives AsyncGoogleAuth the current activity instance.
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHOOSE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
                accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                startGoogleAuth();
                return;
            }
        } else if (requestCode == REQUEST_AUTH) {
            if (resultCode == Activity.RESULT_OK) {
                startGoogleAuth();
                return;
            }
        }
        // Reached for a cancelled picker, a picker result without an account name, a declined
        // REQUEST_AUTH or any other code. Finishing without setResult leaves RESULT_CANCELED for
        // the caller.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-null only when the previous instance handed over a running task from
        // onRetainCustomNonConfigurationInstance.
        final AsyncGoogleAuth recoveredLogin = (AsyncGoogleAuth) getLastCustomNonConfigurationInstance();
        boolean isDialogOpen = false;
        if (savedInstanceState != null) {
            accountName = savedInstanceState.getString("accountName");
            isDialogOpen = savedInstanceState.getBoolean("dialogOpen");
        }

        final Intent intent = getIntent();
        // Skipped after a recreation, because onSaveInstanceState always stores dialogOpen as
        // true. Neither a second task nor the picker starts, and the retained task carries on.
        if (!isDialogOpen && intent != null) {
            final String intentAccountName = intent.getStringExtra("uid");
            if (intentAccountName != null) {
                accountName = intentAccountName;
                isDialogOpen = true;
                startGoogleAuth();
            }
        }

        if (!isDialogOpen) {
            final Intent chooseAccount = createAccountChooserIntent();
            startActivityForResult(chooseAccount, CHOOSE_ACCOUNT);
        }

        // Binds the recovered task to this instance, since onDestroy of the old instance cleared
        // its callback.
        if (recoveredLogin != null) {
            asyncGoogleAuth = recoveredLogin;
            asyncGoogleAuth.setCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (asyncGoogleAuth != null) {
            asyncGoogleAuth.setCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onError(String url, String description) {

    }

    @Override
    public void onGoogleAuthFailure(String errorCode) {
        // Clearing the field stops onRetainCustomNonConfigurationInstance from handing a finished
        // task to a new instance.
        asyncGoogleAuth = null;
        finish();
    }

    @Override
    public void onGoogleAuthResult(String accountName, String result) {
        asyncGoogleAuth = null;
        setResult(Activity.RESULT_OK, new Intent().putExtra("token", "CODE:" + result).putExtra("account", accountName));
        finish();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return asyncGoogleAuth;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("dialogOpen", true);
        savedInstanceState.putString("accountName", accountName);
        super.onSaveInstanceState(savedInstanceState);
    }
}
