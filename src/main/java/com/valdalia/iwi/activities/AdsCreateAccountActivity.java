/*
 * Shown after ads to ask whether the user wants an IWI account. Yes opens the registration screen
 * and closes this one, and No just closes it. Neither choice sets a result for the caller.
 */
package com.valdalia.iwi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

public class AdsCreateAccountActivity extends IWIActivity {

    private static final String TAG = "AdsCreateAccountActivit";

    /**
     * The buttons only exist after setContentView, so onCreate must call this after inflating the
     * layout.
     */
    private void setupClickListeners(){
        final Button iwiAccountNoButton = (Button) findViewById(R.id.ads_iwi_account_no_button);

        iwiAccountNoButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
              onAccountNoClick(v);
            }
        });

        final Button accountYesButton = (Button) findViewById(R.id.ads_iwi_account_yes_button);
        accountYesButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onAccountYesClick(v);
            }
        });
    }

    private void onAccountYesClick(View v) {
        IWILOG.i(TAG, "clicked yes to account!");

        // Registration is opened before finish, so it replaces this screen on the back stack
        // instead of returning to it.
        Util.showIwiRegistration(this);

        finish();

    }

    private void onAccountNoClick(View v) {
        IWILOG.i(TAG, "clicked no to account!");


        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IWILOG.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.iwi_account_after_ads);

        setupClickListeners();

    }


}
