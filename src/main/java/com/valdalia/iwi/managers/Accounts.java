/*
 * Keeps the app's list of chat accounts in an AccountsAdapter, which is both the in-memory store
 * and the list whose notifyDataSetChanged is called after changes, and moves each account through
 * OFFLINE, SIGNING_ON, ONLINE and SIGNING_OFF. Requests such as sign-on, sign-off, link and unlink
 * go out through send or through ClientTask and FbClientTask. Server events come back through
 * handleMessage, which routes them by their "raw" field to handlers that update the account, write
 * its status to IWI.db and notify registered AccountsListener objects. Saved accounts are read
 * from the database while accountsLoaded is false, and purging unsaved accounts clears that flag
 * so signOnAll reads them again.
 */
package com.valdalia.iwi.managers;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdalia.iwi.Alarms;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.adapters.AccountsAdapter;
import com.valdalia.iwi.async.AsyncUpdateAccount;
import com.valdalia.iwi.async.ClientTask;
import com.valdalia.iwi.async.FbClientTask;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Pair;
import com.valdalia.iwi.util.Util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.valdalia.iwi.data.Account.State.OFFLINE;
import static com.valdalia.iwi.data.Account.State.ONLINE;
import static com.valdalia.iwi.data.Account.State.SIGNING_OFF;
import static com.valdalia.iwi.data.Account.State.SIGNING_ON;
import static com.valdalia.iwi.data.Proto.PROTO_IWI;
import static com.valdalia.iwi.util.Util.getProtoProto;
import static com.valdalia.iwi.util.Util.getUid;

/**
 * Every fire method casts each BaseManager listener to AccountsListener, so a registered listener
 * that does not implement that interface makes the cast throw ClassCastException.
 */
public class Accounts extends BaseManager {
    private final static String TAG = Accounts.class.getSimpleName();
    private static final String LIVE_LOGIN_URL = "login.live.com";
    private static final String SKYPE_LOGIN_HOST = "login.skype.com";

    /**
     * The single store of Account objects; getAccount scans it linearly on uid and proto, so each
     * lookup costs time proportional to the number of accounts.
     */
    private final AccountsAdapter adapter;
    /**
     * loadAccountsFromDB reads the database only while this is false; removeUnsavedAccounts sets
     * it back to false.
     */
    private boolean accountsLoaded = false;

    /**
     * Icon object ids keyed by a Pair of uid and proto string; written by handleAccountIcon and
     * read by the three-argument getAccountIconPath, which builds its key the same way.
     */
    private final Map<Pair, String> account2icon = new HashMap<Pair, String>();

    /**
     * Saved accounts are loaded here, so getAccount finds stored accounts before any server event
     * arrives.
     */
    public Accounts() {
        super(TAG);
        adapter = new AccountsAdapter(IWI.getInstance());
        loadAccountsFromDB();
    }

    /** removes account from database - call removeAccount when done */
    private void deleteAccountFromDb(Account account) {
        IWI.db.removeAccount(account.uid, account.proto);
    }

    /**
     * Clears the adapter entry and then the IM and buddy-list state, but leaves the database row;
     * deleteAccount and deleteAllAccountsFromDevice call deleteAccountFromDb as well so the
     * account does not come back on the next load.
     */
    private void doDeleteAccount(Account account) {
        removeAccount(account);
        IWI.im.handleAccountRemoved(account);
        IWI.buddyList.handleAccountRemoved(account);
    }

    /**
     * Returns false, with a toast, when the account is already online; otherwise returns true as
     * soon as the request is started, because the outcome arrives later as an authenticate or
     * login_failure event.
     */
    private boolean doSignOn(Account account, String password, Map<String, String> optData) {
        boolean willDoSignon = true;

        if (account.isOnline()) {
            Util.showToast(IWI.getInstance(), "Account is already online", Toast.LENGTH_LONG);
            IWILOG.w(TAG, "account already online");
            willDoSignon = false;
        }
        else {
            // The service is bound before the request is built so it is running when the sign-on
            // goes out.
            if (!IWI.getInstance().isServiceBound())
                IWI.getInstance().startAndBindIwiService(true);

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("username", account.uid);
            data.put("protocol", account.proto);
            // optData.get returns null when no alias was given, so the request can carry a null
            // alias.
            if(optData != null)  data.put("alias", optData.get("alias"));
            data.put("history", IWI.iwiPreferences.getSaveHistory());

            // A null or empty password leaves the password key out and is logged as a relogin
            // attempt; a non-empty one is put in the request.
            if (TextUtils.isEmpty(password))
            {
                IWILOG.i(TAG, "trying account_relogin");
            }
            else
            {
                data.put("password", password);
                IWILOG.i(TAG, "trying account_login");
            }

            // The transport depends on protocol: PROTO_SKYPE uses ClientTask, PROTO_NEWFACEBOOK
            // with an '@' in the uid uses FbClientTask with the uid as alias, and every other case
            // sends im/newaccount.
            if(account.proto == Proto.PROTO_SKYPE){

                new ClientTask(data).execute();
            }
            else
                if(account.proto == Proto.PROTO_NEWFACEBOOK && account.uid.contains("@")){
                data.put("alias", account.uid);
                // Only the presence of the relogin key counts, not its value; handleLoginFailure
                // passes "r".
                if (optData!= null && optData.containsKey("relogin")) {
                    data.put("relogin", true);
                }

                new FbClientTask(data).execute();

            }
            else {
                send("im", "newaccount", data);
            }

            // The state becomes SIGNING_ON on every path, and sign-on timing starts here;
            // handleSignedOn ends it with endEventTiming.
            account.setState(SIGNING_ON);
            adapter.notifyDataSetChanged();
            IWI.stats.beginEventTiming(Stats.SIGN_ON, account);
            fireAccountSigningOn(account);
        }

        return willDoSignon;
    }

    /**
     * Each fire method walks the listener list in order and calls one AccountsListener callback on
     * every entry.
     */
    private void fireAccountSigningOff(Account account) {
        for (Listener l : listeners)
            ((AccountsListener) l).onSigningOff(account);
    }

    private void fireAccountSigningOn(Account account) {
        for (Listener l : listeners)
            ((AccountsListener) l).onSigningOn(account);
    }

    private void fireCookieLoginFailed() {
        for (Listener l : listeners)
            ((AccountsListener) l).onCookieLoginFailed();
    }

    private void fireInvalidAuthToken(Account account) {
        for (Listener l : listeners)
            ((AccountsListener) l).onInvalidAuthToken(account);
    }

    private void fireLinkSuccess() {
        for (Listener l : listeners)
            ((AccountsListener) l).onLinkSuccess();
    }

    private void fireSignOffAll() {
        for (Listener l : listeners)
            ((AccountsListener) l).onSignOffAll();
    }

    private void fireSignedOff(Account account) {
        for (Listener l : listeners)
            ((AccountsListener) l).onSignedOff(account);
    }

    /**
     * Before the listeners, this notifies the service, notifications, activity and IM managers
     * directly, so those are updated even when no listener is registered.
     */
    private void fireSignedOn(Account account) {
        IWI.iwiService.maybeStartForegroundService();
        IWI.iwiNotifications.handleSignedOn(account);
        IWI.appActivity.handleSignedOn(account);
        IWI.im.handleSignedOn(account);

        for (Listener l : listeners)
            ((AccountsListener) l).onSignedOn(account);
    }

    private void fireUnlinkSuccess() {
        for (Listener l : listeners)
            ((AccountsListener) l).onUnlinkSuccess();
    }

    /**
     * Expects edata.oid plus uid and proto at the top level of the session payload; a missing oid
     * is logged and dropped. The icon is cached for every protocol, but listeners hear about it
     * only for PROTO_IWI.
     */
    private void handleAccountIcon(JSONObject data) {
        JSONObject edata = JSONUtil.getJSONObject("edata", data);
        String oid = JSONUtil.getString("oid", edata);
        if (oid == null) {
            IWILOG.e(TAG, "oid is null!!!");
            return;
        }
        String uid = JSONUtil.getString("uid", data);
        String proto = JSONUtil.getString("proto", data);

        account2icon.put(new Pair(uid, proto), oid);
        if (Proto.fromString(proto) == PROTO_IWI) {
            for (Listener l : listeners) {
                ((AccountsListener) l).onAccountIcon(oid);
            }
        }
    }

    /* Removes the account locally and clears its notifications. */
    private void handleAccountRemoved(String uid, Proto proto) {
        Account account = new Account(uid, proto, null, null, false);
        doDeleteAccount(account);
        IWI.iwiNotifications.handleSignedOff(account);
    }

    /**
     * The dispatcher is reset, then every account that is neither online nor saved is removed
     * before listeners are told; that purge also clears accountsLoaded so saved accounts are read
     * again on the next load.
     */
    private void handleCookieLoginFailed(JSONObject message) {
        IWILOG.i(TAG, "in handleCookieLoginFailed() message: " + message);
        IWI.dispatcher.reset();

        removeUnsavedAccounts();
        fireCookieLoginFailed();
    }

    /**
     * Unwraps the data object and reads username, protocol, reason and an optional relogin number;
     * any relogin value above 0 marks this failure as coming from an automatic retry.
     */
    public void handleLoginFailure(JSONObject data) {
        IWILOG.i(TAG, "in handleDisconnect()");
        data = JSONUtil.getJSONObject("data", data);
        String username = JSONUtil.getString("username", data);
        Proto protocol = Proto.fromString(JSONUtil.getString("protocol", data));
        String reason = JSONUtil.getString("reason", data);

        boolean relogin = false;

        if(data.has("relogin") && JSONUtil.getInt("relogin", data) >0)
            relogin = true;

        IWILOG.i(TAG, "reason: " + reason);
        final Account account = getAccount(username, protocol);

        if (account == null) {
            IWILOG.w(TAG, "Account is null on handleDisconnect for uid:" + username + " and proto: " + protocol);
        }
        else {
            // Every found account goes OFFLINE first; the reason then picks prompt, retry, delete
            // or nothing, and the shared tail refreshes the list, queues a state update and fires
            // onSignedOff, including after the retry branches have moved the account back to
            // SIGNING_ON.
            account.setState(OFFLINE);

            if ("uidpassword".equals(reason)) {
                // Invalid credentials
                fireInvalidUserOrPassword(account);
            }else if ("skypeauth".equals(reason)) {

                // For skypeauth, a first failure reports an invalid token to listeners, while a
                // failure during a relogin tries relogin again with the stored password.
                if (!relogin) {
                    fireInvalidAuthToken(account);
                } else
                {
                    relogin(account);
                }

             } else if ("fbaccess".equals(reason)) {
                IWILOG.e(TAG, account.uid);
                if(!relogin)
                    /* Ask the user to sign in to Facebook again. */
                    IWI.getInstance().startActivity(new Intent(IWI.getInstance(),SigninActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("proto","facebook").putExtra("desc","Facebook "));
                else
                    {
                    // The stored status is set to ONLINE, then sign-on runs again with the stored
                    // alias, the stored password and the relogin key, which doSignOn forwards when
                    // it uses FbClientTask.
                    IWI.db.updateStatus(account.uid, account.proto.toString(), ONLINE.toString());

                    HashMap<String,String> data_in = new HashMap<String, String>();
                    data_in.put("alias", IWI.db.getAccountAlias(account.uid, account.proto.toString()));
                    data_in.put("relogin", "r");
                    doSignOn(account,IWI.db.getAccountPassword(account.uid, account.proto.toString()),data_in);
                }
            } else if ("steamguard".equals(reason) || "InvalidLoginAuthCode".equals(reason)){
                // These reasons remove the account from the adapter, not from the database, before
                // reporting an invalid token.
                doDeleteAccount(account);
                fireInvalidAuthToken(account);
            } else if ("protocol".equals(reason) || "toooften".equals(reason) || "ywebsite".equals(reason) || "location".equals(reason) || "protocol temporary".equals(reason) || "connect".equals(reason) || "capacity".equals(reason)) {
                // Do nothing.
            } else if ("deleted".equals(reason)) {
                // deleted removes the adapter entry but keeps the database row, so a later load
                // can add the account back.
                doDeleteAccount(account);
            }
            else if ("reconnecting".equals(reason)){

                // reconnecting overrides the OFFLINE set above, so the list shows the account as
                // signing on.
                account.setState(Account.State.SIGNING_ON);
            }
            adapter.notifyDataSetChanged();

            updateAccountState(account);
            fireSignedOff(account);
        }


    }

    /**
     * Marks every account named in edata.accounts as linked without checking account_type;
     * accounts missing from the adapter are logged and skipped, and listeners are told once after
     * the loop.
     */
    private void handleLinkSuccess(JSONObject data) {

        JSONObject edata = JSONUtil.getJSONObject("edata", data);
        List<JSONObject> accounts = JSONUtil.jsonArrayToList(JSONUtil.getJSONArray("accounts", edata));
        for (JSONObject account : accounts) {
            String uid = JSONUtil.getString("uid", account);
            Proto proto = Proto.fromString(JSONUtil.getString("proto", account));
            Account myAccount = getAccount(uid, proto);
            if (myAccount != null) {
                myAccount.setLinked(true);
            } else {
                IWILOG.e(TAG, "account was null in handleLinkSuccess uid: " + uid + " proto: " + proto);
            }
        }
        fireLinkSuccess();
    }

    /**
     * Only entries whose account_type is im are used, and account_type has to be present because
     * equals is called on it. Unknown accounts are added with a null alias and the reported state;
     * known ones keep their current state and are only marked linked.
     */
    private void handleLinkedAccounts(JSONObject data) {
        JSONObject edata = JSONUtil.getJSONObject("edata", data);
        List<JSONObject> accounts = JSONUtil.jsonArrayToList(JSONUtil.getJSONArray("accounts", edata));
        for (JSONObject jaccount : accounts) {
            String account_type = JSONUtil.getString("account_type", jaccount);
            if (account_type.equals("im")) {
                String uid = JSONUtil.getString("uid", jaccount);
                String display_name = null;
                String account_state = JSONUtil.getString("account_state", jaccount);
                // Any account_state other than exactly "online", null included, gives OFFLINE.
                boolean isOnline = (account_state != null && account_state.equals("online"));
                Account.State state = isOnline ? ONLINE : OFFLINE;

                Proto proto = Proto.fromString(JSONUtil.getString("proto", jaccount));
                Account account = getAccount(uid, proto);
                if (account == null) {
                    account = new Account(uid, proto, display_name, state, true);
                    adapter.add(account);
                }

                account.setLinked(true);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Goes through deleteAccount, so the database row is removed and sign_off is sent, then still
     * fires onSignedOff and queues a state update for the removed Account object.
     */
    private void handleNoAccount(JSONObject data) {

        data = JSONUtil.getJSONObject("data", data);
        String uid = JSONUtil.getString("username", data);
        Proto proto = Proto.fromString(JSONUtil.getString("protocol", data));

        Account account = getAccount(uid, proto);
        if (account != null) {
            account.statusInitialized = false;
            account.setState(Account.State.OFFLINE);
            deleteAccount(account);
            fireSignedOff(account);
            updateAccountState(account);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the account from the adapter and other managers only; its database row stays.
     */
    private void handleNotAuthenticated(JSONObject data) {
        data = JSONUtil.getJSONObject("data", data);
        String uid = JSONUtil.getString("username", data);
        Proto proto = Proto.fromString(JSONUtil.getString("protocol", data));

        Account account = getAccount(uid, proto);
        if (account != null) {
            doDeleteAccount(account);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sets OFFLINE without telling listeners and without writing the status anywhere.
     */
    private void handleNotSigningOn(JSONObject data) {

        data = JSONUtil.getJSONObject("data", data);
        String uid = JSONUtil.getString("username", data);
        Proto proto = Proto.fromString(JSONUtil.getString("protocol", data));
        Account account = getAccount(uid, proto);
        if (account == null) {
            IWILOG.e(TAG, "account not found! uid: " + uid + " proto: " + proto);
        }
        else {
            account.setState(OFFLINE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles reflected changes: set_status goes to the status manager, set_display_name updates
     * the alias. r_name has to be present because equals is called on it.
     */
    private void handleReflect(JSONObject data) {
        JSONObject edata = JSONUtil.getJSONObject("edata", data);
        String r_name = JSONUtil.getString("r_name", edata);
        String uid = JSONUtil.getString("uid", data);
        Proto proto = Proto.fromString(JSONUtil.getString("proto", data));
        if (r_name.equals("set_status")) {
            IWI.status.handleStatusReflect(edata);
        }
        else if (r_name.equals("set_display_name")) {
            Account account = getAccount(uid, proto);
            if (account != null) {
                account.setAlias(JSONUtil.getString("display_name", edata));
                adapter.notifyDataSetChanged();
            }
        }
        else {
            IWILOG.e(TAG, "bad reflect r_name: " + r_name);
        }
    }

    private void handleRememberMe(JSONObject data) {
        IWILOG.w(TAG, "handleRememberMe not doing anything!");
    }

    /**
     * State, list, stored state and notifications are updated before a PROTO_FACEBOOK account is
     * removed, and listeners are told last with the same Account object.
     */
    private void handleSignedOff(JSONObject msg) {

        msg = JSONUtil.getJSONObject("data", msg);
        final String uid = JSONUtil.getString("username", msg);
        final Proto proto = Proto.fromString(JSONUtil.getString("protocol", msg));
        Account account = getAccount(uid, proto);
        if (account == null) {
            IWILOG.e(TAG, "account not found! uid: " + uid + " proto: " + proto);
        }
        else {
            account.statusInitialized = false;
            account.setState(Account.State.OFFLINE);
            adapter.notifyDataSetChanged();
             updateAccountState(account);
            IWI.iwiNotifications.handleSignedOff(account);
            if((account.proto == Proto.PROTO_FACEBOOK))
                doDeleteAccount(account);

            fireSignedOff(account);
        }
    }

    /**
     * Accepts sign-ons for accounts the adapter lacks, adding them as unsaved ONLINE entries with
     * the reported alias.
     */
    private void handleSignedOn(JSONObject message) {
        message = JSONUtil.getJSONObject("data", message);
        final String alias = JSONUtil.getString("alias", message);
        final String uid = JSONUtil.getString("username", message);
        final Proto proto = Proto.fromString(JSONUtil.getString("protocol", message));

        Account account = getAccount(uid, proto);
        if (account == null) {
            account = new Account(uid, proto, alias, ONLINE, false);
            adapter.add(account);
        }

        // The IWI account links the session's accounts to it (link_success marks them linked).
        if (proto.isIwi()) {
            linkAccounts();
        }

        // The ONLINE status written to IWI.db below is what performCookieSignOn later reads when
        // deciding which accounts to sign on again.
        account.setState(ONLINE);
        adapter.notifyDataSetChanged();
        IWI.stats.endEventTiming(Stats.SIGN_ON, account);
        updateAccountState(account);

        IWI.db.updateStatus(account.uid, account.proto.toString(), ONLINE.toString());
        fireSignedOn(account);

        if (proto.isIwi() && message.has("is_activated")) {
        }

        final HashMap<String, Object> data_gp = new HashMap<String, Object>();
        JSONObject uid_obj = new JSONObject();
        try {
            uid_obj.put("uid", account.uid);
            uid_obj.put("proto",account.proto);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Preferences are requested per account on every sign-on, after listeners have been
        // notified.
        data_gp.put("username", account.uid);
        data_gp.put("protocol", account.proto);
        sendPhp("preferences","getPreferences","user/getPreferences", data_gp);

    }

    /**
     * Like handleLinkSuccess, but only im entries are used, as in handleLinkedAccounts;
     * fireUnlinkSuccess runs even when no account matched.
     */
    private void handleUnlinkSuccess(JSONObject data) {


        JSONObject edata = JSONUtil.getJSONObject("edata", data);
        List<JSONObject> accounts = JSONUtil.jsonArrayToList(JSONUtil.getJSONArray("accounts", edata));
        for (JSONObject account : accounts) {
            String account_type = JSONUtil.getString("account_type", account);
            if (account_type.equals("im")) {
                String uid = JSONUtil.getString("uid", account);
                Proto proto = Proto.fromString(JSONUtil.getString("proto", account));
                Account myAccount = getAccount(uid, proto);
                if (myAccount != null) {
                    myAccount.setLinked(false);
                } else {
                    IWILOG.e(TAG, "account was null in handleUnlinkSuccess uid: " + uid + " proto: " + proto);
                }
            }
        }
        fireUnlinkSuccess();
    }

    /**
     * Loaded accounts are flagged saved so removeUnsavedAccounts keeps them, and addAccount skips
     * any uid and proto already in the adapter, so a reload adds only rows that are missing.
     */
    private void loadAccountsFromDB() {
        if (!accountsLoaded) {
            final List<Account> accounts = IWI.db.getAllAccounts();
            for (Account a : accounts) {
                a.saved = true;
                addAccount(a);
            }
            accountsLoaded = true;
        }
    }

    /**
     * Unbinds only when every account is OFFLINE; a single SIGNING_ON or SIGNING_OFF account keeps
     * the service bound.
     */
    private void maybeStopIwiService() {
        if (areAllAccountsOffline()) {
            IWI.getInstance().unbindIwiService();
        }
    }

    /**
     * Collects first and deletes afterwards because doDeleteAccount shrinks the adapter, and
     * removing inside the index loop would skip the entry after each removal. Online accounts stay
     * even when unsaved.
     */
    private void removeUnsavedAccounts() {
        ArrayList<Account> remove = new ArrayList<Account>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Account account = adapter.getItem(i);
            if (!account.isOnline() && !account.saved) {
                remove.add(account);
            }
        }

        for (Account account : remove) {
            doDeleteAccount(account);
        }

        // With the flag cleared, the next loadAccountsFromDB call, such as the one in signOnAll,
        // reads the database again.
        accountsLoaded = false;
    }

    private void updateAccountState(Account account) {
        new AsyncUpdateAccount(account).execute();

    }

    /**
     * An account whose uid and proto already exist is ignored, keeping the existing instance and
     * its state.
     */
    public void addAccount(Account account) {
        if (getAccount(account.uid, account.proto) == null) {
            adapter.add(account);
        }
    }

    /**
     * The uid is normalized first, and the normalized form is used both for lookup and for the
     * stored credentials; an existing entry is reused rather than replaced.
     */
    public Account addAndSaveAccount(String uid, Proto proto, String alias, String password) {
        uid = Util.normalizeUid(uid, proto);
        Account account = getAccount(uid, proto);
        if (account == null) {
            account = new Account(uid, proto, alias, OFFLINE, false);
            adapter.add(account);
        }

        saveCredentials(uid, proto, password, account);

        return account;
    }

    /**
     * With no accounts both counts are 0, so this returns true.
     */
    public boolean areAllAccountsOffline() {
        return getNumAccounts(OFFLINE) == getNumAccounts();
    }

    /**
     * Returns true if all accounts are offline or in the process of signing in.
     */
    public boolean areAllAccountsOfflineOrSigningIn() {
        // For example, 2 OFFLINE and 1 SIGNING_ON out of 3 accounts gives 3 == 3, true; one
        // SIGNING_OFF account makes it false.
        return getNumAccounts(OFFLINE) + getNumAccounts(SIGNING_ON) == getNumAccounts();
    }

    /* Deletes and then signs off the account. */
    public void deleteAccount(Account account) {
        IWILOG.i(TAG, "deleteAccount");
        // The database row goes first, then sign_off is sent, then the adapter entry and the other
        // managers are cleared, so the account is gone locally before any sign-off reply arrives.
        deleteAccountFromDb(account);

        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("username", account.uid);
        map.put("protocol", account.proto);
        send("im", "sign_off", map);

        doDeleteAccount(account);
    }

    /**
     * Iterates over a copy because doDeleteAccount removes entries from the adapter while the loop
     * runs. No sign_off is sent to the server.
     */
    public void deleteAllAccountsFromDevice() {
        final List<Account> accounts = new ArrayList<Account>(getAccounts());
        for (Account account : accounts) {
            deleteAccountFromDb(account);
            doDeleteAccount(account);
        }
    }

    void fireInvalidUserOrPassword(Account forAccount) {
        for (Listener l : listeners)
            ((AccountsListener) l).onInvalidUserOrPassword(forAccount);
    }

    /**
     * The position is an adapter index in adapter order, not the sorted order that
     * getAccounts(state) returns.
     */
    public Account getAccount(int position) {
        return adapter.getItem(position);
    }

    /**
     * Returns the first account whose uid and proto both match, or null; String.equals is
     * case-sensitive, so the uid must match exactly, as the normalized uid from addAndSaveAccount
     * does.
     */
    public Account getAccount(String uid, Proto proto) {
        for (Account a : adapter.getAccounts())
            if (a.uid.equals(uid) && a.proto.equals(proto))
                return a;

        return null;
    }

    public AccountsAdapter getAccountAdapter() {
        return this.adapter;
    }

    /**
     * The IWI account's icon comes from the profile; any other account uses its cached icon id, or
     * null if none was reported.
     */
    public String getAccountIconPath(Account account) {
        return account.proto == PROTO_IWI
                ? IWI.profile.getIconPath()
                : getAccountIconPath(account.uid, account.proto.toString());
    }

    public String getAccountIconPath(String imContactId) {
        final Proto proto = getProtoProto(imContactId);
        return proto == PROTO_IWI
                ? IWI.profile.getIconPath()
                : getAccountIconPath(getUid(imContactId), proto.toString());
    }

    /**
     * For example, an oid of 42 cached for this uid and proto gives "/avatars/42".
     */
    public String getAccountIconPath(String uid, String proto) {
        final String iconId = account2icon.get(new Pair(uid, proto));
        if (iconId == null)
            return null;
        return "/avatars/" + iconId;
    }

    /**
     * Unlike getAccounts(state), no sorting is applied here.
     */
    public List<Account> getAccounts() {
        return adapter.getAccounts();
    }

    /**
     * A null state matches every account. The result is a new list sorted by Account's natural
     * ordering.
     */
    public List<Account> getAccounts(Account.State state) {
        ArrayList<Account> list = new ArrayList<Account>();
        for (Account a : adapter.getAccounts()) {
            if (state == null || a.getState() == state)
                list.add(a);
        }

        Collections.sort(list);
        return list;
    }

    /**
     * No offline account gives the plain offline text, one gives its display alias followed by
     * is_offline, and more give the count, for example "3 " followed by accounts_offline.
     */
    public String getAccountsOfflineString() {
        List<Account> accounts = getAccounts(OFFLINE);
        if (accounts.isEmpty()) {
            return IWI.getInstance().getString(R.string.offline);
        }
        else if (accounts.size() == 1) {
            return accounts.get(0).getDisplAlias() + " " + IWI.getInstance().getString(R.string.is_offline);
        }
        else {
            return String.format("%d " + IWI.getInstance().getString(R.string.accounts_offline),
                                 accounts.size());
        }
    }

    /**
     * The plural resource picks the form for the count, so 1 and 2 can read differently; zero or
     * fewer shows the sign_in text instead.
     */
    public String getAccountsOnlineString() {
        int numAccounts = getNumAccounts(ONLINE);
        if (numAccounts <= 0) {
            return IWI.getInstance().getResources().getString(R.string.sign_in);
        }
        else {
            Resources res = IWI.getInstance().getResources();
            return res.getQuantityString(R.plurals.accounts_online, numAccounts, numAccounts);
        }
    }

    /** Returns list of accounts that user can add, in the given state. */
    public List<Account> getAddableAccounts(Account.State state) {
        ArrayList<Account> list = new ArrayList<Account>();
        for (Account a : adapter.getAccounts()) {
            if (a.proto == Proto.PROTO_NEWFACEBOOK || a.proto == Proto.PROTO_VKONTAKTE || a.proto == Proto.PROTO_HYVES) {
                continue;
            }
             if (state == null || a.getState() == state)
                list.add(a);
        }

        return list;
    }

    /**
     * Returns the first account in adapter order whose protocol reports isIwi, or null.
     */
    public Account getIwiAccount() {
        for (Account a: adapter.getAccounts()) {
            if (a.proto.isIwi())
                return a;
        }

        return null;
    }

    /**
     * Prefers the IWI account when its state matches, where a null state accepts any; otherwise
     * returns the first account with that state in sorted order, or null. For example, with the
     * IWI account OFFLINE and state ONLINE, the first sorted ONLINE account is returned.
     */
    public Account getIwiAccountOrWhatever(Account.State state) {
        Account account = getIwiAccount();
        if (account == null || (state != null && account.state != state)) {
            if (getNumAccounts(state) > 0) {
                account = getAccounts(state).get(0);
            }
            else {
                account = null;
            }
        }
        return account;
    }

    public String getIwiAccountUid() {
        final Account account = getIwiAccount();
        return account != null
                ? account.uid
                : null;
    }

    public int getNumAccounts() {
        return adapter.getCount();
    }

    /**
     * A null state counts every account.
     */
    public int getNumAccounts(Account.State state) {
        return getAccounts(state).size();
    }

    /**
     * The first ONLINE account in sorted order, or null.
     */
    public Account getOnlineAccount() {
        final List<Account> accounts = getAccounts(ONLINE);
        return accounts.size() > 0
                ? accounts.get(0)
                : null;
    }

    public List<Account> getOnlineAccounts() {
        return getAccounts(ONLINE);
    }

    /**
     * Dispatches on the raw field; session messages are dispatched again on data.name, unknown
     * session names are ignored, and unknown raw events are logged as errors.
     */
    public void handleMessage(JSONObject msg) {
        String event = JSONUtil.getString("raw", msg);

        if ("authenticate".equals(event)) {

            handleSignedOn(msg);
        }
        else if ("account_signed_off".equals(event)) {
            handleSignedOff(msg);
        }
        else if ("login_failure".equals(event)) {
            handleLoginFailure(msg);
        }
        else if ("session".equals(event)) {
            // The session service's replies: {name, edata}, plus uid and proto for an icon.
            JSONObject data = JSONUtil.getJSONObject("data", msg);
            String name = JSONUtil.getString("name", data);
            if ("link_success".equals(name))
                handleLinkSuccess(data);
            else if ("unlink_success".equals(name))
                handleUnlinkSuccess(data);
            else if ("account_icon".equals(name))
                handleAccountIcon(data);
        }
        else {
            IWILOG.e(TAG, "bad account event: " + event);
        }
    }

    /** Resets all accounts as offline */
    public void handleReset() {
        for (int i = 0; i < adapter.getCount(); i++) {

            Account account = adapter.getItem(i);

            account.getState();
            // Only the in-memory state is forced to OFFLINE; IWI.db status rows are not changed
            // here, so performCookieSignOn can later find accounts whose stored status is not
            // OFFLINE.
            account.setState(OFFLINE);
            updateAccountState(account);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancels the alarm scheduled by signOffAll and stops the dispatcher, then resets every
     * account, clears IM and notification state and drops unsaved accounts before listeners are
     * told.
     */
    public void handleSignOffAll(JSONObject msg) {
        IWILOG.i(TAG, "handleSignOffAll");
        Alarms.cancelAlarm(Alarms.SIGNOFF_ALL_ACTION);
        IWI.dispatcher.stop();

        handleReset();
        IWI.im.handleSignOffAll();
        IWI.iwiNotifications.handleSignOffAll();
        removeUnsavedAccounts();

        fireSignOffAll();
    }

    public boolean hasIwiAccount() {
        return getIwiAccount() != null;
    }

    public boolean hasOnlineIwiAccount() {
        final Account account = getIwiAccount();
        return account != null
                && account.state == ONLINE;
    }

    /**
     * True as soon as one ONLINE account's protocol supports status.
     */
    public boolean hasStatusCap() {
        for (Account account : getAccounts(ONLINE)) {
            if (account.proto.hasStatus())
                return true;
        }
        return false;
    }

    /**
     * The request carries no data; the reply is handled as a session link_success in
     * handleMessage.
     */
    public void linkAccounts() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        send("session", "link_accounts", data);
    }

    public int numLinkedAccounts() {
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Account account = adapter.getItem(i);
            if (account.isLinked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cookie sign-on runs only when the dispatcher start asks for it.
     */
    public void onDispatcherStarted(boolean doCookieLogin) {
        IWILOG.i(TAG, "onDispatcherStarted doCookieLogin: " + doCookieLogin);
        if (doCookieLogin) {
            performCookieSignOn();
        }
    }

    /**
     * Signs on each account whose stored status is not OFFLINE while its in-memory state is
     * OFFLINE, using the stored password, and returns true in every case. For example, an account
     * stored as ONLINE but reset by handleReset is signed on again.
     */
    public boolean performCookieSignOn() {
        for (int i = 0; i < adapter.getCount(); i++) {
            Account account = adapter.getItem(i);

            if(Account.State.fromString(IWI.db.getAccountStatus( account.uid,  account.proto.toString())) != OFFLINE && account.getState() == OFFLINE) {
                doSignOn(account,IWI.db.getAccountPassword( account.uid,  account.proto.toString()),null);
            }
        }
        return true;
    }

    /** Adds and saves account, then signs on. */
    public boolean performSignOn(String uid, Proto protocol, String password, Map<String, String> optData) {
        // A null alias reaches addAndSaveAccount when optData gives none.
        String alias = null;
        if (optData != null && optData.get("alias") != null) {
            alias = optData.get("alias");
        }

        return doSignOn(addAndSaveAccount(uid, protocol, alias, password), password, optData);
    }

    /**
     * Writes ONLINE to the stored status before signing on with the stored alias and password, and
     * returns doSignOn's result, which is false when the account is already online.
     */
    public boolean relogin(Account account) {
        IWILOG.i(TAG, "in relogin()");

        IWI.db.updateStatus(account.uid, account.proto.toString(), ONLINE.toString());

        HashMap<String,String> data = new HashMap<String, String>();
        data.put("alias", IWI.db.getAccountAlias(account.uid, account.proto.toString()));
        return doSignOn(account, IWI.db.getAccountPassword(account.uid, account.proto.toString()),data);
    }

    /**
     * Only the adapter entry is removed; the database, IM and buddy-list state are left to the
     * caller.
     */
    public void removeAccount(Account account) {

            adapter.remove(account);

    }

    /**
     * Does nothing unless the saveCredentials preference is on; then the row is inserted with
     * password and alias and saved is set, which keeps the account through removeUnsavedAccounts.
     */
    public void saveCredentials(String uid, Proto protocol, String password, Account account) {
        if (IWI.iwiPreferences.getBool("saveCredentials")) {

                IWI.db.insertAccount(uid, protocol.toString(), password,account.getAlias());
            account.saved = true;
        }
      }

    /**
     * The state becomes SIGNING_OFF, not OFFLINE; the account_signed_off event sets OFFLINE later.
     * The stored status is OFFLINE at once, so performCookieSignOn will not sign this account on
     * again.
     */
    public void signOff(Account account) {
        if (account == null) {
            IWILOG.e(TAG, "signOff() account was null!");
        } else {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("username", account.uid);
            map.put("protocol", account.proto);
            send("im", "sign_off", map);
            account.setState(SIGNING_OFF);
            IWI.db.updateStatus(account.uid, account.proto.toString(), OFFLINE.toString());
            adapter.notifyDataSetChanged();
            fireAccountSigningOff(account);
        }
    }

    /**
     * Marks every non-offline account SIGNING_OFF, sends one signoff_all request and schedules a
     * SIGNOFF_ALL_ACTION alarm 3000 ms later, which handleSignOffAll cancels when it runs.
     */
    public void signOffAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            Account account = adapter.getItem(i);

            if (account.getState() != Account.State.OFFLINE) {
                account.setState(Account.State.SIGNING_OFF);
            }
        }
        adapter.notifyDataSetChanged();
        HashMap<String, Object> data = new HashMap<String, Object>();
        send("sign_on_off", "signoff_all", data);

        Alarms.scheduleAlarm(Alarms.SIGNOFF_ALL_ACTION, 3000L);
    }

    /**
     * Sends a separate sign_off for every account, including those already offline, and clears IM
     * and notification state at once without waiting for replies.
     */
    public void signOffAllAccounts() {
        IWILOG.i(TAG, "in signOffAllAccounts");

        for (int i = 0; i < adapter.getCount(); i++) {
            Account account = adapter.getItem(i);
            signOff(account);
            IWI.db.updateStatus(account.uid, account.proto.toString(), OFFLINE.toString());
        }

        IWI.im.handleSignOffAll();
        IWI.iwiNotifications.handleSignOffAll();
    }

    /**
     * Saved accounts are reloaded if the flag was cleared, then every account that is not ONLINE,
     * SIGNING_ON ones included, goes through relogin with its stored credentials.
     */
    public void signOnAll() {
        loadAccountsFromDB();
        IWILOG.i(TAG, "signOnAll");
        for (int i = 0; i < adapter.getCount(); i++) {
            Account account = adapter.getItem(i);
            if (account.getState() != ONLINE) {
                IWI.db.updateStatus(account.uid, account.proto.toString(), ONLINE.toString());
                relogin(account);
            }
        }
    }

    /**
     * The single account's JSON is wrapped in an accounts array; the reply comes back as
     * unlink_success, which handleUnlinkSuccess processes.
     */
    public void unlinkAccount(Account account) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        JSONArray accountsList = new JSONArray();
        accountsList.put(account.getAsJSON());
        data.put("accounts", accountsList);
        send("session", "unlink_some_accounts", data);
    }

    /**
     * Unlinks all accounts belonging the current user.
     */
    public void unlinkAccounts() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        send("session", "unlink_accounts", data);
    }

    /**
     * Returns a new DefaultHttpClient that shares the given client's connection manager and
     * parameters, with https on port 443 served by MySSLSocketFactory; any exception during setup
     * gives null, so callers have to check the result.
     */
    private HttpClient sslClient(HttpClient client) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty key store, which KeyStore requires
            // before the store can be used.
            trustStore.load(null, null);

            SSLSocketFactory ssf = new MySSLSocketFactory(trustStore);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fits a JSSE SSLContext into the Apache SSLSocketFactory API: both createSocket overloads get
     * their sockets from sslContext's factory rather than from the superclass.
     */
    public class MySSLSocketFactory extends  SSLSocketFactory {
        /**
         * Field initializers run after super(truststore) and before the constructor body, so
         * sslContext exists when init is called; a missing TLS provider throws the
         * NoSuchAlgorithmException the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same context, to be connected later by its
            // caller.
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
