/*
 * Adapts a given list of accounts into read-only rows for picking one. Each row shows the protocol
 * icon, the alias or else the account's string form, and either the protocol's friendly name (IWI
 * and PROTO_NEWFACEBOOK accounts) or the uid. It reuses AccountsAdapter's row layout and holder
 * but hides the switch and progress views.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.Util;

import java.util.List;

public class AccountPickAdapter extends BaseAdapter {
	/**
	 * Held by reference; count and items follow whatever the caller's list contains.
	 */
	private List<Account> accounts;
	private final LayoutInflater inflater;
	public AccountPickAdapter(final Context context, List<Account> accounts) {
		inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.accounts = accounts;
	}

	public int getCount() {
		return accounts.size();
	}

	/**
	 * Returns null for a position at or past the end instead of throwing.
	 */
	public Account getItem(final int position) {
		Account acc = null;
		if (position < accounts.size())
			acc = accounts.get(position);
		return acc;
	}

	public long getItemId(final int position) {
		return position;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.account_row, parent, false);
			ImageView primitiveIcon = (ImageView) row
				.findViewById(R.id.account_row_primitive_icon);
			TextView accountNameView = (TextView) row.findViewById(R.id.toptext);
			TextView accountDesc = (TextView) row.findViewById(R.id.bottomtext);
			ImageView switcher = (ImageView) row.findViewById(R.id.switcher);
			ProgressBar progress = (ProgressBar) row
				.findViewById(R.id.account_row_progress);
			// Caching the child views in the tag lets recycled rows skip findViewById.
			row.setTag(new AccountsAdapter.AccountRowHolder(primitiveIcon, accountNameView,
					accountDesc, switcher, progress));
		}
		Account account = getItem(position);

		final AccountsAdapter.AccountRowHolder rowHolder = (AccountsAdapter.AccountRowHolder) row.getTag();

		rowHolder.protoIcon.setImageResource(Util.getProtocolResource(account.proto));

		String alias = account.getAlias();
		if (alias != null && !TextUtils.isEmpty(alias)) {
			rowHolder.accountNameView.setText(alias);
		} else {
			rowHolder.accountNameView.setText(account.toString());
		}

		// IWI and PROTO_NEWFACEBOOK accounts show the protocol name, since their uid is not shown
		// here; others show the uid.
		if (account.isIwi() || account.proto == Proto.PROTO_NEWFACEBOOK) {
			rowHolder.accountDesc.setText(account.proto.userFriendlyString());
		} else {
			rowHolder.accountDesc.setText(account.getUid());
		}
		rowHolder.switcher.setVisibility(View.GONE);
		rowHolder.progress.setVisibility(View.GONE);

		return row;
	}

}
