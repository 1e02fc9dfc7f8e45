/*
 * Singleton that holds the current ad policy from the backend and tells ad listeners when it
 * changes. The constructor posts a runnable that asks for the policy at once and then every hour,
 * and it subscribes to account events. handleMessage stores a "set_ads_policy" reply only when its
 * JSON text differs from the stored policy. The opt-out flow uses setup to drive billing.
 * processOptoutPurchase or an IWI sign-on then sends "process_ads_opt_out" with the stored
 * purchase token and all accounts. The class also counts ads seen per day in shared preferences
 * and keeps one AdAdapter per fragment class.
 */
package com.valdalia.iwi.managers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.ads.AdAdapter;
import com.valdalia.iwi.ads.AdPolicy;
import com.valdalia.iwi.billing.BillingService;
import com.valdalia.iwi.billing.BillingUtils;
import com.valdalia.iwi.billing.C;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager extends BaseManager implements AccountsListener {

	public interface AdListener extends Listener {

        void onAdAvailable();

        void onAdUnavailable();

        void onAdPolicyChanged(AdPolicy adPolicy);

    }

    private static final String TAG = "AdManager";

    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAIL = "fail";

    /** The store's product id of the ads opt-out. */
    private static final String OPTOUT_ITEM = "ads_optout";

    /**
     * Static, so it is read when the class first loads, which needs IWI.getInstance() ready by
     * then. It holds the daily count, the day of year, the last-seen time, the seen flag and the
     * opt-out purchase token.
     */
    private static final SharedPreferences prefs = IWI.getInstance().getSharedPreferences(
            "UtilPrefs", 0);

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AdManager instance = null;

    /**
     * Keyed by fragment class name, so all fragments of one class share one adapter, bound to the
     * fragment that asked for it last.
     */
    private Map<String, AdAdapter> adapterMap = new HashMap<String, AdAdapter>();

    /**
     * Stays null until the first "set_ads_policy" message arrives; while null, both opt-out checks
     * return false.
     */
    private AdPolicy currentAdPolicy = null;

    private static final int GET_AD_POLICY_MS = 1000 * 60 * 60; // once an hour
    /**
     * Fetches the policy, then posts itself again, so the fetch repeats every GET_AD_POLICY_MS
     * (3,600,000 ms) for as long as the handler runs.
     */
    private Runnable getAdPolicy = new Runnable() {
        @Override
        public void run() {
        	getAdPolicyFromBackend();
            handler.postDelayed(getAdPolicy, GET_AD_POLICY_MS);
        }
    };
    /**
     * A Handler built with no Looper binds to the calling thread's Looper, so getInstance must
     * first run on a thread that has one.
     */
    private Handler handler = new Handler();

    private AdManager() {
        super(TAG);
        // Posted rather than run, so the first fetch happens after the constructor returns and
        // instance is set.
        handler.post(getAdPolicy);
        // subscribe throws if this manager is already registered, so this line must run only once;
        // the singleton makes sure of that.
        IWI.accounts.subscribe(this);
    }

    /**
     * Builds the opt-out request. A restore (no purchase) sends only the stored token. A new
     * purchase sends the receipt, notification id and token. If no token is stored, an error is
     * logged and the request still goes out with only the account list in extra_data.
     */
    private void doAdsOptout(Account account, BillingUtils.Purchase purchase, String signed, String signature) {
        Map<String, Object> ocmd = new HashMap<String, Object>();
        List<Account> accountList = IWI.accounts.getAccounts();
        JSONArray accountListJsonArray = new JSONArray();
        for(Account iwiAccount : accountList){
        	accountListJsonArray.put(iwiAccount.toString());
        }
        boolean actualPurchase = purchase != null;
        ocmd.put("ssid", IWI.dispatcher.getSSID());
        // With no account, uid and proto are left out, so BaseManager.send skips its
        // online-account check and sends anyway.
        if (account == null) {
            IWILOG.w(TAG, "no account found.");
        } else {
            ocmd.put("uid", account.uid);
            ocmd.put("proto", account.proto);
        }
        ocmd.put("udid", Util.getDeviceEmail());
        Map<String, Object> extra_data = new HashMap<String, Object>();
        String purchaseToken = getPurchaseToken();
        
        if (!actualPurchase && purchaseToken != null) {
            extra_data.put("purchase_token", purchaseToken);
        } else if (actualPurchase && purchaseToken != null) {
            Map<String, String> receipt_data = new HashMap<String, String>();
            receipt_data.put("signed_data", signed);
            receipt_data.put("signature", signature);
            extra_data.put("receipt_data", receipt_data);
            extra_data.put("notify_id", purchase.notificationId);
            extra_data.put("purchase_token", purchaseToken);
        } else {
            IWILOG.e(TAG, "bad opt out purchase state, actualPurchase: " + actualPurchase
                    + " purchaseToken: "+ purchaseToken) ;
        }
        extra_data.put("accounts", accountListJsonArray);
        ocmd.put("extra_data", extra_data);
        // When uid and proto are present, BaseManager.send drops the request unless
        // IWI.accounts.getAccount finds that account.
        send("ads_services", "process_ads_opt_out", ocmd);
    }

    /**
     * Casts every listener to AdListener, so subscribing any other Listener type makes this throw
     * ClassCastException.
     */
    private void fireAdPolicyChanged() {
        for (Listener l : listeners) {
            ((AdListener) l).onAdPolicyChanged(currentAdPolicy);
        }
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private String getPurchaseToken() {
        return prefs.getString("ads_optout_purchase_token", null);
    }

    private void optoutOfAdsWithAccount(Account account) {
        doAdsOptout(account, null, null, null);
    }

    /**
     * The daily count resets whenever the stored day of the year differs from today. For example,
     * stored day 5 and today 6 resets "shown" to 0, then it becomes 1.
     */
    public void adSeen() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (prefs.getInt("day", 0) != day) {
            prefs.edit().putInt("shown", 0).commit();
            prefs.edit().putInt("day", day).commit();
        }
        // Runs after any daily reset, so the first ad of a new day stores 1.
        prefs.edit().putInt("shown", prefs.getInt("shown", 0) + 1).commit();
        prefs.edit().putLong("last_seen_ad", SystemClock.elapsedRealtime()).commit();
        prefs.edit().putString("has_seen_ad", "True").commit();
        // More than six ads in a day is only logged; nothing here stops further ads.
        if (prefs.getInt("shown", 0) > 6) {
            IWILOG.e("shown", String.valueOf(prefs.getInt("shown", 0)));
        }
    }

    public AdAdapter getAdAdapter(Fragment f) {
    	String fragString = f.getClass().getName();
        // A new instance of an already-seen fragment class reuses the stored adapter and rebinds
        // it to that instance.
        if (!adapterMap.containsKey(fragString)) {
            adapterMap.put(fragString, new AdAdapter(f));
        } else {
            adapterMap.get(fragString).setBoundFragment(f);
        }
        return adapterMap.get(fragString);
    }

    public AdPolicy getAdPolicy() {
    	
    	return currentAdPolicy;
    }

    public void getAdPolicyFromBackend() {
    	
        Map<String, Object> cmd = new HashMap<String,Object>();
        cmd.put("udid", Util.getDeviceEmail());
        
        // The request is sent only when an online account exists. Otherwise it waits for the next
        // hourly run or a sign-on.
        Account account = IWI.accounts.getIwiAccountOrWhatever(Account.State.ONLINE);
        if (account == null) {
        	IWILOG.w(TAG,"no account found to get policy");
        } else {
        	// The keys are "username" and "protocol", not "uid" and "proto", so BaseManager.send
        	// does no account check for this request.
        	cmd.put("username", account.uid);
        	cmd.put("protocol", account.proto);
        	send("ads_services","get_ads_policy",cmd);
        }
    }

    public void handleMessage(JSONObject message) {
        String type = JSONUtil.getString("raw", message);

        // Only "set_ads_policy" is handled; every other raw type is ignored.
        if(type.equalsIgnoreCase("set_ads_policy")) {
        	try {
        		JSONObject dataObject = message.getJSONObject("data");
        		// Listeners hear nothing when the new data's JSON string equals
        		// currentAdPolicy.toString().
        		if (currentAdPolicy == null || !dataObject.toString().equals(currentAdPolicy.toString())) {
        			currentAdPolicy = new AdPolicy(dataObject);
        			fireAdPolicyChanged();
        		}
        	} catch (Exception e) {
        		IWILOG.e(TAG, e.toString() + ": " + e.getStackTrace());
        	}
        }
    }

    public boolean hasIwiAccountOptedOut() {
        return (currentAdPolicy != null && currentAdPolicy.hasIwiAccountOptedOut());
    }

    public boolean hasOptedOut() {
        return (currentAdPolicy != null && currentAdPolicy.hasOptedOut());
    }

    public boolean hasSeenAd() {
        return prefs.getString("has_seen_ad", null) != null;
    }

    boolean isSetup = false;

    /**
     * The opt-out purchase, asked for when the user ticks the settings' box: first BillingService
     * asks the store whether billing is supported; its yes (ResponseHandler) calls back here, and
     * the opt-out item is then requested. Nothing is bought once the policy says opted out.
     */
    public void setup() {
        BillingService billing = BillingService.getInstance();
        if (!billing.isBillingSupported) {
            billing.handleCommand(new Intent(C.ACTION_CHECK_BILLING), 0);
        } else if (!hasOptedOut()) {
            billing.handleCommand(new Intent(C.ACTION_REQUEST_PURCHASE).putExtra("ITEM_NAME", OPTOUT_ITEM), 0);
        }
    }

    /**
     * The other account callbacks here do nothing; only onSignedOn acts.
     */
    @Override
    public void onAccountIcon(String url) {
    }

    @Override
    public void onCookieLoginFailed() {
    }

    @Override
    public void onInvalidAuthToken(Account account) {
    }

    @Override
    public void onInvalidUserOrPassword(Account account) {
    }

    @Override
    public void onLinkSuccess() {
    }

    @Override
    public void onSignOffAll() {
    }

    @Override
    public void onSignedOff(Account account) {
    }

    @Override
    public void onSignedOn(Account account) {
    	// An IWI account that signs on while the policy is opted out, but that account is not yet,
    	// gets the opt-out with no purchase, which takes the token-only path. In every other case
    	// the policy is fetched again.
    	if (account.proto == Proto.PROTO_IWI) {
    		if (currentAdPolicy != null && currentAdPolicy.hasOptedOut()) {
    			if (!hasIwiAccountOptedOut()) {
    				optoutOfAdsWithAccount(account);
    			}
    		} else {
    			getAdPolicyFromBackend();
    		}
    	} else {
    		getAdPolicyFromBackend();
    	}
    }

    @Override
    public void onSigningOff(Account account) {
    }

    @Override
    public void onSigningOn(Account account) {
    }

    @Override
    public void onUnlinkSuccess() {
    }

    /**
     * If no account is online, the request is sent without uid and proto.
     */
    public void processOptoutPurchase(BillingUtils.Purchase purchase, String signed, String signature) {
        doAdsOptout(IWI.accounts.getIwiAccountOrWhatever(Account.State.ONLINE), purchase, signed, signature);
    }

    /**
     * getPurchaseToken reads this value back; commit writes it to disk before returning.
     */
    public void storePurchaseToken(String token) {
        prefs.edit().putString("ads_optout_purchase_token", token).commit();
    }

}
