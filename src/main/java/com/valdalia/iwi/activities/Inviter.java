/*
 * Lets the user pick contacts and invite them by email, SMS or an in-app network call, depending
 * on the launching intent's action and its invite_type extra. onCreate reads the action and extra,
 * wires the views, then builds a matching cursor adapter and starts a loader whose cursor
 * onLoadFinished feeds into that adapter. Typing in the search box restarts the loader with the
 * query in a bundle. Pressing send gathers the checked rows from the adapter and hands them to
 * onSend, which launches an external app or calls the account object. The launched app's return is
 * logged in onActivityResult with the count stored in numSelected.
 */
package com.valdalia.iwi.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.ContactsAdapterBridge;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.util.ArrayList;

/**
 * Activity and loader/click callbacks in one object, so loader callbacks and list clicks all read
 * the same action, extra and adapter fields.
 */
public class Inviter extends IWIActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = Inviter.class.getSimpleName();

    public static final String ACTION_INVITE_IWI = "invite_iwi";
    public static final String ACTION_INVITE_IWI_NETWORK = "invite_iwi_network";
    /**
     * One loader id is shared by the initial load and every search, so each search replaces the
     * previous query's loader.
     */
    private static final int LOADER_ID = 0;

    // Keys defined for the bundle passed to the loader
    public static final String QUERY_KEY = "query";
    public static final String EXTRA_INVITE_TYPE = "invite_type";
    public static final String EXTRA_TYPE_EMAIL = "email";
    public static final String EXTRA_TYPE_SMS = "sms";

    private Button send;
    /**
     * Intent action read once in onCreate; it decides in onSend whether to launch a mail/SMS app
     * or send network invites.
     */
    private String action;
    /**
     * Either EXTRA_TYPE_EMAIL or EXTRA_TYPE_SMS; setupAdapter throws on anything else, so later
     * branches can rely on one of the two.
     */
    private String extra;
    private ListView contactList;
    private SimpleCursorAdapter adapter;
    /**
     * Recipient count after capping, set only once an app was actually launched, and logged when
     * that app returns.
     */
    private int numSelected;

    /**
     * Turns an array into a semicolon-separated string
     */
    private String formatTo(String[] items) {
        // An empty input falls through and returns this empty string.
        String ret = "";
        if (items.length == 0) {

        } else {
            StringBuilder strBuilder = new StringBuilder();
            for (String s : items) {
                strBuilder.append(s + "; ");
            }
            // Drops the trailing "; " added after the last item, e.g. {"a","b"} builds "a; b; "
            // and returns "a; b".
            ret = strBuilder.substring(0, strBuilder.length() - 2);
        }
        return ret;
    }

    private void search(String query){

        // The query travels in the loader bundle under QUERY_KEY, where onCreateLoader passes it
        // to the email or phone loader.
        Bundle searchQueryBundle = Util.bundlePair(QUERY_KEY, query);
        // restartLoader, unlike initLoader, discards the previous loader so the new query is
        // actually run.
        getSupportLoaderManager().restartLoader(LOADER_ID, searchQueryBundle, this);
    }

    /**
     * Initializes the corresponding adapter based on the extra option passed in. Also sets
     * the item click listener for the list items
     */
    private void setupAdapter() {
        // The adapter kind must match the loader kind chosen in onCreateLoader, since both switch
        // on the same extra.
        if (EXTRA_TYPE_EMAIL.equals(extra)) {
            adapter = ContactsAdapterBridge.INSTANCE.buildEmailAdapter(this);
        } else {
            if (EXTRA_TYPE_SMS.equals(extra)) {
                adapter = ContactsAdapterBridge.INSTANCE.buildPhonesAdapter(this);
            } else {
                // Failing here stops onCreate before any loader starts with an unknown type.
                throw new IllegalArgumentException("unknown extra: " + extra);
            }
        }
        contactList.setOnItemClickListener(this);
        contactList.setAdapter(adapter);
        contactList.setItemsCanFocus(false);
        // Starts the first, unfiltered load with a null bundle; later searches replace it via
        // restartLoader.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    private void setupViewsAndListeners() {
        contactList = (ListView)findViewById(R.id.contact_list);

        send = (Button)findViewById(R.id.send_invites);

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                IWILOG.i(TAG, "sending invites checked items: " + contactList.getCheckedItemPositions().size());

                // The array may keep positions that were checked and later unchecked, stored with
                // a false value, so each entry is tested below.
                SparseBooleanArray checked = contactList.getCheckedItemPositions();
                if (checked == null) {
                    IWILOG.e(TAG, "Error error!");
                } else {
                    final int nChecked = checked.size();
                    ArrayList<String> selectedContacts = new ArrayList<String>();
                    for (int i=0; i<nChecked; i++) {
                        if (checked.valueAt(i)) {
                            // The key is the row position in the list, which is also the row index
                            // into the adapter's current cursor.
                            int pos = checked.keyAt(i);

                            String selectedItem = null;
                            if (EXTRA_TYPE_EMAIL.equals(extra)) {
                                selectedItem = ContactsAdapterBridge.INSTANCE.getEmailItem(adapter, pos);
                            } else if(EXTRA_TYPE_SMS.equals(extra)) {
                                selectedItem = ContactsAdapterBridge.INSTANCE.getPhoneItem(adapter, pos);
                            } else {
                                IWILOG.e(TAG, "onClick: unknown extra: " + extra);
                            }

                            // Rows with no email or phone are skipped, so the array handed to
                            // onSend can be shorter than the number of checked rows.
                            if (TextUtils.isEmpty(selectedItem) == false) {
                                selectedContacts.add(selectedItem);
                            } else {
                                IWILOG.e(TAG, "found empty email");
                            }
                        }
                    }

                    onSend(selectedContacts.toArray(new String[0]));
                }
            }
        });

        findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {

            // Per-listener toggle: the first click checks every row, the next unchecks them all,
            // and so on.
            boolean all = false;
            @Override
            public void onClick(View v) {

                IWILOG.i(TAG, "select all");

                for (int i=0; i<contactList.getCount(); i++) {
                    contactList.setItemChecked(i, all ? false : true );
                }
                all = !all;
            }
        });

        ((EditText)findViewById(R.id.search_box)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so each keystroke reloads the list with the full current
                // text.
                search(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Get the first N elements of src array
     * @return a new array with the first n elements of src
     */
    private String[] take(int N, String[] src) {
        // N must not exceed src.length; callers pass Math.min of a cap and the length, e.g. 35
        // phones with a cap of 20 copies the first 20.
        String[] ret = new String[N];
        for (int i=0; i<N; i++) {
            ret[i] = src[i];
        }
        return ret;
    }

    // --- Android & Callbacks ---

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        IWILOG.i(TAG, "onActivityResult: reqCode: " + requestCode + " result: " + result + " data: " + data);
        // TODO: Better accounting here...
        if (requestCode == 0) {
            // Request code 0 is the one both invite intents use in onSend.
            IWI.stats.log("invite", JSONUtil.forPair(extra, numSelected));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_picker);
        super.setActionBarAsBack();

        // Both values are read before setupAdapter, which depends on extra.
        action = getIntent().getAction();
        extra = getIntent().getStringExtra(EXTRA_INVITE_TYPE);

        // Must run before setupAdapter, because that is where contactList is assigned.
        setupViewsAndListeners();
        setupAdapter();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (EXTRA_TYPE_EMAIL.equals(extra)) {
            loader = ContactsAdapterBridge.INSTANCE.getEmailLoader(this, bundle);
        } else if (EXTRA_TYPE_SMS.equals(extra)) {
            loader = ContactsAdapterBridge.INSTANCE.getPhonesLoader(this, bundle);
        } else {
            IWILOG.e(TAG, "onCreateLoader: unknown extra: " + extra);
        }
        // Null is returned when the extra is neither type.
        return loader;
    }

    /**
     * Used only so we know what is clicked...
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IWILOG.i(TAG, "onItemClick position: " + position);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loaded cursor passes through uniquify before the adapter takes it.
        cursor = uniquify(cursor);
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference to the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    protected void onSend(String[] selectedEntries) {
        IWILOG.i(TAG, "onSend selectedEntries.length: " + selectedEntries.length);
        IWI.stats.log("invite_selected", JSONUtil.forPair(extra, selectedEntries.length));
        if (ACTION_INVITE_IWI.equals(action)) {
            if (EXTRA_TYPE_EMAIL.equals(extra)) {
                // At most 100 addresses go to the mail app.
                String[] selectedEmails = take(Math.min(100, selectedEntries.length), selectedEntries);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // A single address goes in the visible recipient field; with two or more, all go
                // in BCC so recipients do not see one another.
                emailIntent.putExtra(selectedEmails.length > 1 ? Intent.EXTRA_BCC : Intent.EXTRA_EMAIL, selectedEmails); // Fake "TO" with BCC
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, Util.getRString(R.string.share_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, Util.getRString(R.string.share_message_long));
                try {
                    startActivityForResult(emailIntent, 0);
                    // Recorded only after the launch succeeded, so a missing mail app leaves the
                    // previous count.
                    numSelected = selectedEmails.length;
                } catch (ActivityNotFoundException noEmailApp) {
                    IWILOG.w(TAG, "no email app found! e: " + noEmailApp);
                    Util.showToast(this, "Oops, it looks like you don't have an email app installed.", Toast.LENGTH_LONG);
                }
            } else if (EXTRA_TYPE_SMS.equals(extra)) {
                // At most 20 numbers go to the SMS app, joined by formatTo into one "; "-separated
                // address string.
                String[] selectedPhones = take(Math.min(20, selectedEntries.length), selectedEntries);

                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("address", formatTo(selectedPhones));
                smsIntent.putExtra("sms_body", Util.getRString(R.string.share_message));
                smsIntent.setType("vnd.android-dir/mms-sms");

                try {
                    startActivityForResult(smsIntent, 0);
                    numSelected = selectedPhones.length;
                } catch (ActivityNotFoundException noSMSApp) {
                    IWILOG.w(TAG, "no sms app found! e: " + noSMSApp);
                    Util.showToast(this, "Oops, it looks like you don't have an SMS app installed.", Toast.LENGTH_LONG);
                }
            } else {
                IWILOG.e(TAG, "unknown extra: " + extra);
            }
        } else if (ACTION_INVITE_IWI_NETWORK.equals(action)) {
            if (selectedEntries.length <= 0) {
                Util.showToast(this, R.string.please_select_contacts_first, Toast.LENGTH_SHORT);
            } else {
                // Network invites send every selected entry, with no cap.
                IWI.iwiAccount.sendInvites(selectedEntries);
                Util.showToast(this, R.string.invites_sent, Toast.LENGTH_SHORT);
            }
        } else {
            IWILOG.e(TAG, "unknown action: " + action);
        }
    }

    /**
     * Returns the cursor unchanged
     */
    private Cursor uniquify(Cursor cursor) {
        return cursor;
    }
}
