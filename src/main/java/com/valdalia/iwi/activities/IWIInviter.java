/*
 * Shows three invite buttons. Email and SMS open Inviter with the matching invite type, and share
 * hands off to Util.launchShare. onCreate sets the layout before wiring the buttons, because the
 * listeners are attached to views found in that layout.
 */
package com.valdalia.iwi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valdalia.iwi.R;
import com.valdalia.iwi.util.Util;

/**
 * Lets the user invite others by email, SMS or a share intent.
 */
public class IWIInviter extends IWIActivity {

    private void launchInviter(String inviteType) {
        // Inviter receives the choice as the "invite_type" extra, "email" or "sms", with the
        // action "invite_iwi".
        startActivity(new Intent(this, Inviter.class).putExtra("invite_type", inviteType).setAction("invite_iwi"));
    }

    private void setupViewsAndListeners() {
        findViewById(R.id.by_email).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                launchInviter("email");
            }
        });
        findViewById(R.id.by_sms).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                launchInviter("sms");
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Util.launchShare(IWIInviter.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.iwi_inviter);
        super.setActionBarAsBack();

        setupViewsAndListeners();
    }
}
