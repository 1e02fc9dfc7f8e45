/*
 * Returns one online account to the caller as its uid and protocol name. With the show_addable
 * extra, only addable online accounts are offered. No accounts ends with RESULT_CODE_FAILED and a
 * single account is returned at once, in both cases without showing any layout. Two or more
 * accounts show a list, and a tap returns the tapped account.
 */
package com.valdalia.iwi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.AccountPickAdapter;
import com.valdalia.iwi.data.Account;

import java.util.List;

public class AccountPick extends IWIActivity {
    public final static String EXTRA_PROTO = "proto";

    public final static String EXTRA_SHOW_ADDABLE = "show_addable";

    public final static String EXTRA_UID = "uid";

    /**
     * Result code sent when no matching online account exists, so the caller can tell this apart
     * from RESULT_CANCELED, which the close button sends.
     */
    public final static int RESULT_CODE_FAILED = 44;

    public final static int REQEST_CODE_PICK = 34;

    private boolean showAddable = false;

    private void pickAccountAndFinish(Account acc) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_UID, acc.uid);
        // The protocol travels as its toString value, so the caller has to map the string back
        // itself.
        data.putExtra(EXTRA_PROTO, acc.proto.toString());

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // Without the extra, showAddable stays false and every online account is listed.
        if (getIntent().hasExtra(EXTRA_SHOW_ADDABLE)) 
            showAddable =  getIntent().getExtras().getBoolean(EXTRA_SHOW_ADDABLE);

        List<Account> accounts=null;

        if (showAddable)
            accounts = IWI.accounts.getAddableAccounts(Account.State.ONLINE);
        else
            accounts = IWI.accounts.getAccounts(Account.State.ONLINE);

        if (accounts.size() == 0) {
            setResult(RESULT_CODE_FAILED);
            finish();
            return;
        } else if (accounts.size() == 1) {
            pickAccountAndFinish(accounts.get(0));
            return;
        }

        setContentView(R.layout.account_pick_view);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final ListView listView = (ListView) findViewById(R.id.listview);
        final AccountPickAdapter pickAdapter = new AccountPickAdapter(this, accounts);
        listView.setAdapter(pickAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Account chosenAccount = pickAdapter.getItem(position);
                pickAccountAndFinish(chosenAccount);
            }
        });
    }
}
