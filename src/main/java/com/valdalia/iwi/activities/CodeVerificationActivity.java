package com.valdalia.iwi.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.managers.IwiAccountListener;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;

import fj.F;

import org.json.JSONObject;

/**
 * Takes the code the gateway texted to the "phone" extra and checks it: for the IWI account when
 * there is one (verify_phone_code, then account_verified), else check_phone_code. A verified phone
 * finishes with RESULT_OK.
 */
public class CodeVerificationActivity extends IWIActivity implements IwiAccountListener {

    private static final String TAG = "CodeVerification";

    private ProgressDialog progress;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.code_verification_view);
        setTitle(R.string.verify_sms);
        // Paired with unsubscribe in onDestroy; account_verified arrives as onPhoneVerified.
        IWI.iwiAccount.subscribe(this);
        setupViews(IWI.iwiAccount.getVerificationCode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IWI.iwiAccount.unsubscribe(this);
    }

    @Override
    public void onPhoneVerified() {
        IWILOG.i(TAG, "phone verified");
        if (progress != null && progress.isShowing())
            progress.dismiss();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A code already known (a verified one) is filled in. Resending needs the IWI account, whose
     * uid the gateway keeps the phone under.
     */
    private void setupViews(final String code) {
        final EditText codeText = (EditText) findViewById(R.id.verification_code);
        if (!TextUtils.isEmpty(code))
            codeText.setText(code);
        findViewById(R.id.verify_code_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCheck(codeText.getText().toString().trim());
            }
        });
        View resend = findViewById(R.id.resend_code_button);
        resend.setVisibility(IWI.accounts.hasIwiAccount() ? View.VISIBLE : View.GONE);
        resend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.code_verification_error).setVisibility(View.GONE);
                IWI.iwiAccount.resendVerificationMail(IWI.accounts.getIwiAccountUid());
            }
        });
    }

    /**
     * A wrong code shows the error and leaves the screen open. Without an IWI account no
     * account_verified follows, so a right code is taken as verified here.
     */
    private void doCheck(final String code) {
        findViewById(R.id.code_verification_error).setVisibility(View.GONE);
        progress = ProgressDialog.show(this, "", getString(R.string.loading_label), true, true);
        final String phone = getIntent().getStringExtra("phone");
        F<JSONObject, Void> checked = new F<JSONObject, Void>() {
            public Void f(JSONObject msg) {
                if (progress.isShowing())
                    progress.dismiss();
                if ("ok".equals(JSONUtil.getString("result", JSONUtil.getJSONObject("data", msg)))) {
                    IWI.iwiAccount.setSmsVerified(true, code);
                    if (!IWI.accounts.hasIwiAccount())
                        onPhoneVerified();
                } else {
                    findViewById(R.id.code_verification_error).setVisibility(View.VISIBLE);
                }
                return null;
            }
        };
        if (IWI.accounts.hasIwiAccount())
            IWI.iwiAccount.verify_phone_code(IWI.accounts.getIwiAccountUid(), phone, code, checked);
        else
            IWI.iwiAccount.check_phone_code(phone, code, checked);
    }
}
