/*
 * Callbacks that IwiAccount fires for sign-up, OAuth and phone-verification events; OAuth data and
 * results arrive as the raw edata JSON object.
 */
package com.valdalia.iwi.managers;

import org.json.JSONObject;

public abstract interface IwiAccountListener
        extends Listener
{
    public abstract void onNewProfileCreated(String uid);

    public abstract void onOAuthDataFetched(JSONObject data);

    public abstract void onOAuthFailed();

    public abstract void onOAuthResult(JSONObject data);

    public abstract void onPhoneVerified();

    public abstract void onShowCaptcha(String reason);

    public abstract void onSignupError(String reason);
}
