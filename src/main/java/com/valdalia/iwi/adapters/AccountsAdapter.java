/*
 * Lists accounts with a switch that signs each one on or off. getView fills cached row views and
 * sets the switch image and progress spinner from the account's state. Tapping the switch asks
 * IWI.accounts to relogin an OFFLINE account or sign off an ONLINE one; in other states it only
 * logs. The nested AccountRowHolder is shared with AccountPickAdapter.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Account.State;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;

import java.util.ArrayList;
import java.util.List;

public class AccountsAdapter extends ArrayAdapter<Account> {
	/**
	 * Holds the five child views of an account_row, stored in the row's tag so that a recycled row
	 * is not searched again.
	 */
	static class AccountRowHolder {
		final ImageView protoIcon;
		final TextView accountNameView;
		final TextView accountDesc;
		final ImageView switcher;
		final ProgressBar progress;
		public AccountRowHolder(ImageView accountLogo,
		    TextView accountNameView,
		    TextView accountDesc,
		    ImageView switcher,
		    ProgressBar progress) {
			super();
			this.protoIcon = accountLogo;
			this.accountNameView = accountNameView;
			this.accountDesc = accountDesc;
			this.switcher = switcher;
			this.progress = progress;
		}
	}
	private final LayoutInflater inflater;
	private static final String TAG = "AccountAdapter";
	public AccountsAdapter(final Context context) {
		super(context, R.layout.account_row);
		inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Copies the adapter's current items in display order into a new list.
	 */
	public final List<Account> getAccounts() {
		final List<Account> ret = new ArrayList<Account>();
		for (int i = 0; i < getCount(); ++i) {
			ret.add(getItem(i));
		}
		return ret;
	}
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Account account;
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.account_row, parent, false);
			final ImageView primitiveIcon = (ImageView) row
				.findViewById(R.id.account_row_primitive_icon);
			final TextView accountNameView = (TextView) row.findViewById(R.id.toptext);
			final TextView accountDesc = (TextView) row.findViewById(R.id.bottomtext);
			final ImageView switcher = (ImageView) row.findViewById(R.id.switcher);
			final ProgressBar progress = (ProgressBar) row
				.findViewById(R.id.account_row_progress);
			row.setTag(new AccountRowHolder(primitiveIcon, accountNameView,
					accountDesc, switcher, progress));
		}
		account = getItem(position);
		final AccountRowHolder rowHolder = (AccountRowHolder) row.getTag();

		// Set again on every bind because rows are recycled and the listener must capture the
		// account now at this position.
		rowHolder.switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IWILOG.i(TAG, "clicked on account: " + account);
				if (account.state == State.OFFLINE)
					IWI.accounts.relogin(account);
				else if (account.state == State.ONLINE)
					IWI.accounts.signOff(account);
				else
					IWILOG.i(TAG, "account: " + account + " is: " + account.state);
			}
		});

		rowHolder.protoIcon.setImageResource(account.proto.getLogoResource());

		final String alias = account.getAlias();
		if (alias != null && !TextUtils.isEmpty(alias)) {
			rowHolder.accountNameView.setText(alias);
		} else {
			rowHolder.accountNameView.setText(account.toString());
		}

		if (account.isIwi() || account.proto == Proto.PROTO_NEWFACEBOOK) {
			rowHolder.accountDesc.setText(account.proto.userFriendlyString());
		} else {
			rowHolder.accountDesc.setText(account.getUid());
		}

		final State state = account.state;

		// SIGNING_OFF still shows the switch on, since the account stays online until sign-off
		// completes.
		if (state == State.ONLINE || state == State.SIGNING_OFF) {
			rowHolder.switcher.setImageResource(R.drawable.switch_on);
		} else {
			rowHolder.switcher.setImageResource(R.drawable.switch_off);
		}
		// The spinner shows only while a sign-on or sign-off is in progress.
		if (state == State.SIGNING_ON || state == State.SIGNING_OFF) {
			rowHolder.progress.setVisibility(View.VISIBLE);
		} else {
			rowHolder.progress.setVisibility(View.GONE);
		}

		return row;
	}
}
