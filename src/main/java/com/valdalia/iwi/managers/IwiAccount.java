/*
 * Client side of the account service. Outgoing commands for password change, deletion, invites,
 * password reset and phone-code checks go out under the "iwi_account" category with the
 * dispatcher's SSID. Incoming account messages are routed by their "name" to handlers, most of
 * which forward the "edata" payload to each IwiAccountListener. Login results update the stored
 * account, and sign-up errors also delete the local account record. A password change keeps its
 * callback in a field until the reply arrives, while phone-code checks hand theirs to
 * sendInnerRequestId. The SMS verification flags are plain state that callers set.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;

import fj.F;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IwiAccount extends BaseManager {
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String TAG = IwiAccount.class.getSimpleName();
    /**
     * Holds the callback of the latest changePassword call; a newer call replaces it, so only one
     * change is tracked at a time.
     */
    private F changePasswordCallback;
    private boolean isSmsVerified;
    private boolean smsCodeSent;
    private String verificationCode;

    private void clearPhoneVerification() {
        this.verificationCode = null;
        this.isSmsVerified = false;
        this.smsCodeSent = false;
    }

    private void fireNewProfileCreated(String uid) {
        // Listeners are cast to IwiAccountListener, so every listener registered here must
        // implement it.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onNewProfileCreated(uid);
        }
    }

    private void fireShowCaptcha(String reason) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onShowCaptcha(reason);
        }
    }

    private void fireSignupError(String reason) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onSignupError(reason);
        }
    }

    private void firePhoneVerified() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onPhoneVerified();
        }
    }

    private void handleAccountLoginResult(JSONObject edata) {
        String uid = JSONUtil.getString("uid", edata);
        String username = JSONUtil.getString("username", edata);
        String status = JSONUtil.getString("result", edata);
        // account is null when no local IWI account has this username; signed_on then does
        // nothing, while login_fail still passes the null to the listeners.
        Account account = IWI.accounts.getAccount(username, Proto.PROTO_IWI);
        if (status.equalsIgnoreCase("signed_on")) {
            if (account != null) {
                account.setUid(uid);
            }
        } else if (status.equalsIgnoreCase("login_fail")) {
            IWI.accounts.fireInvalidUserOrPassword(account);
        } else {
            IWILOG.w(TAG, "unhandled result: " + status);
        }
    }

    private void handleAccountVerified() {
        IWILOG.i(TAG, "iwi account verified");
        // The profile is marked verified before notifying, so listeners already see the updated
        // flag.
        IWI.profile.setVerified(true);
        firePhoneVerified();
    }

    private void handleOAuthDataFetched(JSONObject edata) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onOAuthDataFetched(edata);
        }
    }

    private void handleOAuthFailed(JSONObject edata) {
        // The edata payload is not passed on; listeners get only the failure event.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onOAuthFailed();
        }
    }

    private void handleOAuthResult(JSONObject edata) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((IwiAccountListener) it.next()).onOAuthResult(edata);
        }
    }

    private void handleSignupResult(JSONObject edata) {
        String result = JSONUtil.getString("result", edata);
        // Results other than show_captcha, ok and error are ignored without logging.
        if (result.equals("show_captcha")) {
            fireShowCaptcha(JSONUtil.getString("reason", edata));
        } else if (result.equals("ok")) {
            fireNewProfileCreated(JSONUtil.getString("uid", edata));
        } else if (result.equals("error")) {
            String reason = JSONUtil.getString("reason", edata);
            // The locally stored account is removed before listeners hear of the error.
            IWI.db.removeIwiAccount();
            fireSignupError(reason);
        }
    }

    private void send(String type, Map cmd) {
        // Fixes the category to "iwi_account" for the two-argument calls below.
        send("iwi_account", type, cmd);
    }

    public void changePassword(String currentPassword, String newPassword, F callback) {
        IWILOG.i(TAG, "changing password");
        Map cmd = new HashMap();
        cmd.put("ssid", IWI.dispatcher.getSSID());
        cmd.put("uid", IWI.accounts.getIwiAccountUid());
        cmd.put("old_passwd", currentPassword);
        cmd.put("new_passwd", newPassword);
        // Stored before sending so the change_password_reply handled in handleMessage can find it.
        this.changePasswordCallback = callback;
        send("iwi_account", "change_password", cmd);
    }

    /**
     * The callback gets the gateway's request_reflect reply. Unlike verify_phone_code, no uid is
     * sent.
     */
    public void check_phone_code(String phone, String verification_code, F next) {
        Map cmd = new HashMap();
        cmd.put("phone", phone);
        cmd.put("verification_code", verification_code);
        cmd.put("ssid", IWI.dispatcher.getSSID());
        // next goes to the base class along with the request rather than being stored in a field
        // here.
        sendInnerRequestId("iwi_account", "check_phone_code", cmd, next);
    }

    public void deleteAccount(String uid) {
        IWILOG.i(TAG, "deleting account for uid " + uid);
        Map msg = new HashMap();
        msg.put("uid", uid);
        msg.put("ssid", IWI.dispatcher.getSSID());
        send("delete_account", msg);
    }

    public void generateInvite(String uid) {
        IWILOG.i(TAG, "generating invite for uid " + uid);
        Map msg = new HashMap();
        msg.put("uid", uid);
        msg.put("ssid", IWI.dispatcher.getSSID());
        // The social_proto value is fixed whatever the caller passes.
        msg.put("social_proto", "googleplus");
        send("generate_invite", msg);
    }

    public String getVerificationCode() {
        return this.verificationCode;
    }

    public void handleMessage(JSONObject msgBody) {
        // Each message carries an event "name" and an "edata" payload; the name picks the handler,
        // and unknown names are logged as errors.
        String name = JSONUtil.getString("name", msgBody);
        JSONObject data = JSONUtil.getJSONObject("edata", msgBody);
        if ("account_login_result".equals(name)) {
            handleAccountLoginResult(data);
        } else if ("sign_up_result".equals(name)) {
            handleSignupResult(data);
        } else if ("account_verified".equals(name)) {
            handleAccountVerified();
        } else if ("oauth_failed".equals(name)) {
            handleOAuthFailed(data);
        } else if ("oauth_data_fetched".equals(name)) {
            handleOAuthDataFetched(data);
        } else if ("oauth_result".equals(name)) {
            handleOAuthResult(data);
        } else if ("change_password_reply".equals(name)) {
            if (this.changePasswordCallback != null) {
                try {
                    // The callback gets the reason string on "error", null on any other status,
                    // and "something_went_wrong" when status or reason is missing and a
                    // JSONException is thrown. With no callback stored, the reply is dropped.
                    if (data.getString("status").equals("error")) {
                        this.changePasswordCallback.f(data.getString("reason"));
                    } else {
                        this.changePasswordCallback.f(null);
                    }
                } catch (JSONException e) {
                    this.changePasswordCallback.f("something_went_wrong");
                }
            }
        } else {
            IWILOG.e(TAG, "bad account msg " + name + " " + msgBody);
        }
    }

    public boolean isSmsVerified() {
        return this.isSmsVerified;
    }

    public IwiAccount() {
        super(TAG);
    }

    public void resendVerificationMail(String uid) {
        IWILOG.i(TAG, "resending verification mail for uid " + uid);
        Map msg = new HashMap();
        msg.put("uid", uid);
        msg.put("ssid", IWI.dispatcher.getSSID());
        send("resend_verification_code", msg);
    }

    public void resetPassword(String email) {
        IWILOG.i(TAG, "resetting password for " + email);
        Map msg = new HashMap();
        msg.put("email", email);
        msg.put("ssid", IWI.dispatcher.getSSID());
        send("request_password_reset", msg);
    }

    public void sendInvites(String[] emails) {
        IWILOG.i(TAG, "sendInvites emails len: " + emails.length);
        Map msg = new HashMap();
        msg.put("uid", IWI.accounts.getIwiAccountUid());
        msg.put("proto", Proto.PROTO_IWI);
        msg.put("ssid", IWI.dispatcher.getSSID());
        // emails must be non-null because its length is logged first; the array is then converted
        // to JSON for sending.
        msg.put("emails", JSONUtil.toJsonArray(emails));
        send("send_many_invites", msg);
    }

    public void setSmsCodeSent(boolean smsCodeSent) {
        this.smsCodeSent = smsCodeSent;
    }

    /**
     * Set by callers after a code check; isSmsVerified and getVerificationCode only read these
     * values back.
     */
    public void setSmsVerified(boolean isSmsVerified, String verificationCode) {
        this.isSmsVerified = isSmsVerified;
        this.verificationCode = verificationCode;
    }

    public void verify_phone_code(String uid, String phone, String verification_code, F next) {
        Map cmd = new HashMap();
        cmd.put("phone", phone);
        cmd.put("uid", uid);
        cmd.put("ssid", IWI.dispatcher.getSSID());
        cmd.put("verification_code", verification_code);
        // Same as check_phone_code, but it also sends uid and uses the verify_phone_code command.
        sendInnerRequestId("iwi_account", "verify_phone_code", cmd, next);
    }
}
