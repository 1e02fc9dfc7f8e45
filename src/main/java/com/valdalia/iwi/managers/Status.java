/*
 * Holds the status text, presence primitive and ad suffix, and tells StatusListener listeners
 * after each change made through setStatusPrimAndFire. Local changes and server reflections both
 * go through setStatusPrim, which builds statusWithAd; only calls with fromServer false send a
 * setmessage back. handleCurrentStatus and handleCurrentPrim apply a saved value only while their
 * source is still UN_SET_STATUS, and then mark it SAVED_SET_STATUS. autoAway stays null until the
 * backend reports it, and setAutoAway ignores local toggles until then.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.data.StatusSource;
import com.valdalia.iwi.util.JSONUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class Status extends BaseManager implements UserActivityListener {
    /** The tag we use in the logs */
    private static final String TAG = "Status";
    /**
     * Used as the ad when the caller passes null, and as the expected ad when deciding whether to
     * subscribe to activity.
     */
    private final String ANDROID_AD = "android.valdalia.com";
    private String status;
    private Prim primitive;
    private Prim preAwayPrimitive;
    private StatusSource source;
    private StatusSource primSource;
    private Boolean autoAway;
    /**
     * The ad last put into statusWithAd and sent; empty when no ad is appended.
     */
    private String ad;
    private String statusWithAd;
    private boolean subscribedToActivity;

    public Status() {
        super("Status");
        primitive = Prim.AVAILABLE;
        preAwayPrimitive = Prim.AVAILABLE;
        source = StatusSource.UN_SET_STATUS;
        primSource = StatusSource.UN_SET_STATUS;
        // null means the auto-away state has not been reported yet.
        autoAway = null;
        ad = "";
        // setStatus ignores null, so this gives status its first non-null value, which match
        // relies on later.
        setStatus("");
        statusWithAd = "";
        subscribedToActivity = false;
    }

    private void fireStatusChanged() {
        for (Listener listener : listeners) {
            ((StatusListener) listener).onStatusChanged();
        }
    }

    private boolean match(String s1, String s2) {
        return s1.indexOf(s2) >= 0;
    }

    public Prim getPrimitive() {
        return primitive;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusWithAd() {
        return statusWithAd;
    }

    public void handleCurrentPrim(Prim prim) {
        // If the saved prim equals the current one, the source stays unset, so a later differing
        // value can still be applied once.
        if (primSource == StatusSource.UN_SET_STATUS
                && prim != getPrimitive()) {
            setStatusPrimAndFire(getStatus(), prim, null, false);
            primSource = StatusSource.SAVED_SET_STATUS;
        }
    }

    public void handleCurrentStatus(String status) {
        if (status != null) {
            if (source == StatusSource.UN_SET_STATUS
                    && !status.equals(getStatus())) {
                setStatusPrimAndFire(status, getPrimitive(), null, false);
                source = StatusSource.SAVED_SET_STATUS;
            }
        }
    }

    public void handleStatusReflect(JSONObject data) {
        String status = JSONUtil.getString("status", data);
        Prim prim = Prim.fromString(JSONUtil.getString(
                "primitive", data));
        String ad = JSONUtil.getString("ad", data);
        // Updating autoAway first means the following status apply sees the server's auto-away
        // state.
        setAutoAwayBackend(JSONUtil.getBoolean("auto_away", data));

        setStatusPrimAndFire(status, prim, ad, true);
    }

    @Override
    public void onActivity() {
    }

    public void setAutoAway(boolean automatic) {
        if (autoAway != null) {
            // On a real change the current status is applied again, so the new auto_away flag goes
            // out in a setmessage.
            if (autoAway.booleanValue() != automatic) {
                autoAway = automatic;
                // set the message again to reflect the status
                setStatusPrimAndFire(status, primitive, null, false);
            }
        }
    }

    public void setAutoAwayBackend(boolean automatic) {
        if ((autoAway == null || automatic != autoAway.booleanValue())) {
            autoAway = automatic;

            // This pref is what setStatusPrim reads to decide whether to subscribe to user
            // activity.
            IWI.iwiPreferences.setPref("auto_away", automatic);
        }
    }

    public void setStatus(String s) {
        if (s != null)
            status = s;
    }

    public void setStatusPrim(String status, Prim prim, String ad,
                              boolean fromServer) {
        setStatus(status);

        String adText = ad;
        if (adText == null) {
            adText = ANDROID_AD;
        }
        boolean iwiStatus = IWI.iwiPreferences.getBool("iwiStatus", true);

        // update the primitive
        primitive = prim;

        if (prim != Prim.AWAY) {
            preAwayPrimitive = prim;
        }

        String expectedAd = iwiStatus ? ANDROID_AD : "";

        // Subscribes when going AWAY, or when a non-null prim comes with an ad other than the
        // expected one, and only if the auto_away pref is on. A null ad never equals expectedAd,
        // so a local call with no ad and any non-null prim qualifies.
        if ((prim == Prim.AWAY || (prim != null && !expectedAd.equals(ad)))
                && !subscribedToActivity
                && IWI.iwiPreferences.getBool("auto_away", false)) {
            IWI.userActivity.subscribe(this);
            subscribedToActivity = true;
        }

        /*
         * Only append the ad when it is enabled or comes from the server, is
         * not empty and the status does not already contain it.
         */
        if ((!fromServer && !iwiStatus) || adText.length() <= 0
                || match(getStatus(), "valdalia.com")) {
            // For example, a local "hi" with iwiStatus off gives statusWithAd "hi" and an empty
            // ad; a status already holding "valdalia.com" is never suffixed again.
            statusWithAd = getStatus();
            this.ad = "";
        } else {
            if (getStatus().length() > 0) {
                // For example, "hi" with no ad given becomes "hi -- android.valdalia.com". An empty
                // status gives only the ad.
                statusWithAd = getStatus() + " -- " + adText;
            } else {
                statusWithAd = adText;
            }
            this.ad = adText;
        }

        // only send status changes that did not come from the server
        if (!fromServer) {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("primitive", getPrimitive().toInt());
            args.put("status", getStatus());
            args.put("ad", this.ad);
            // auto_away is left out of the message while the state is still unknown.
            if (autoAway != null) {
                args.put("auto_away", autoAway.booleanValue());
            }
            send("session", "setmessage", args);
        }
    }

    public void setStatusPrimAndFire(String status, Prim prim, String ad,
                                     boolean fromServer) {
        setStatusPrim(status, prim, ad, fromServer);
        // Listeners are told only after every field is updated, so they read the new values.
        fireStatusChanged();
    }
}
