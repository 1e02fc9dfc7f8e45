/*
 * Shows the available protocols as a grid; tapping one starts SigninActivity for a result, passing
 * the item's string form as "proto". The screen subscribes to account events while it exists and
 * closes itself as soon as any account signs on, so a successful sign-in returns the user past
 * this screen.
 */
package com.valdalia.iwi.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.IWIActivity;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.adapters.ProtocolsAdapter;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.util.Constants;

public class ProtocolsView extends IWIActivity {

	private ProtocolsAdapter adapter;
	private GridView protocolsView;

	private void setupViews() {
		adapter = new ProtocolsAdapter(this);
		protocolsView = (GridView) this.findViewById(R.id.protocols);
		protocolsView.setAdapter(adapter);
		protocolsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentAv, View v, int position, long id) { // v is the view that was clicked.
				// The sign-in screen receives the protocol as the adapter item's toString, so that
				// screen must parse the same form.
				final Intent signinIntent = new Intent(ProtocolsView.this, SigninActivity.class).putExtra("proto",
						adapter.getItem(position).toString());
				startActivityForResult(signinIntent, Constants.PROTOCOLS_SIGNIN_REQUEST);

			}
		});

	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.protocols_view);
		this.setupViews();
		IWI.accounts.subscribe(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribes after super.onDestroy, which ends the subscription started in onCreate.
		IWI.accounts.unsubscribe(this);
	}

	@Override
	public void onSignedOn(Account account) {
		super.onSignedOn(account);
		// Any sign-on, not just one started from this grid, closes the screen.
		finish();
	}
}
