package com.valdalia.iwi.activities;

import android.app.ProgressDialog;
import android.os.Bundle;

public class CodeVerificationActivity extends IWIActivity {

    private static final String TAG = "CodeVerification";

    private ProgressDialog progress;

    @Override
    public void onCreate(final Bundle savedState) {
    
    }

    @Override
    protected void onDestroy() {
    }

    @Override
    public void onPhoneVerified() {
    }

    private void setupViews(final String code) {
    }

    private void doCheck(final String password) {
    }
}
