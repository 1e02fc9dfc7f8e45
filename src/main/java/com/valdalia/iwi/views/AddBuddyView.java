/*
 * Lets the user send a contact request from a chosen account. onCreate sets no layout and opens
 * the account picker at once. onActivityResult stores the picked account in the shared `account`
 * field and then either sends IWI accounts to directory search or inflates the form and wires it
 * in setupViews. The save button then runs addFriend. setupViews and setupAccountRow read
 * `account`, so they may only run after a pick has succeeded.
 */
package com.valdalia.iwi.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.AccountPick;
import com.valdalia.iwi.activities.IWIActivity;
import com.valdalia.iwi.activities.Searchable;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.Util;

public class AddBuddyView extends IWIActivity
{
	/**
	 * Null until the picker returns RESULT_OK; a later pick from the account row replaces it.
	 */
	private Account account;
	
	private void addFriend()
	{
		// If no account has been picked, a toast is shown and the screen stays open.
		if (account == null)
		{
			Util.showToast(this, "Please choose an account", Toast.LENGTH_SHORT);
		}
		else
		{
			// Input is trimmed, so whitespace-only input such as "  " becomes "" and gets the
			// missing-username toast.
			String buid = ((EditText)findViewById(R.id.buddy_uid)).getText().toString().trim();
			if(TextUtils.isEmpty(buid))
			{
				Util.showToast(this, Util.getRString(R.string.missing_username), Toast.LENGTH_SHORT);
			}
			else
			{
				// now send the friend request and tell user we sent the request
				IWI.buddyList.sendAddBuddy(account.uid, account.proto, buid, null);
				// The toast is shown before finish so the confirmation stays on screen after the
				// activity closes.
				Util.showToast(this, Util.getRString(R.string.friend_request_sent), Toast.LENGTH_LONG);
				finish();
			}
		}
	}
	
	/**
	 * Returns a string resource id. Skype gets its own hint, AIM and XMPP share a generic one, and
	 * every other protocol falls to the email hint, so the starting 0 is never returned.
	 */
	private int getIdHint(Proto proto)
	{
		int hint = 0;
		
		if (proto == Proto.PROTO_SKYPE)
		{
			hint = R.string.hint_skype_id;
		}
		else if (proto == Proto.PROTO_AIM || proto == Proto.PROTO_XMPP)
		{
			hint = R.string.hint_id;
		}
		else
		{
			hint = R.string.hint_email_id;
		}
		
		return hint;
	}
	
	private void setupAccountRow()
	{
		// The top line shows the alias if there is one, otherwise the account's toString.
		String alias = account.getAlias();
		TextView toptext = (TextView) findViewById(R.id.toptext);
		TextView bottomtext = (TextView) findViewById(R.id.bottomtext);
		
		if (alias != null && !TextUtils.isEmpty(alias))
		{
			toptext.setText(alias);
		}
		else
			toptext.setText(account.toString());
		
		// IWI and new-Facebook accounts show the protocol name on the second line; the others show
		// their uid.
		if (account.isIwi() || account.proto == Proto.PROTO_NEWFACEBOOK)
			bottomtext.setText(account.proto.userFriendlyString());
		else
			bottomtext.setText(account.getUid());
		ImageView img = (ImageView) findViewById(R.id.account_row_primitive_icon);
		img.setImageResource(Util.getProtocolResource(account.proto));
		
		// Tapping the row reopens the picker. A new successful pick re-inflates the layout and
		// reruns setupViews, so any text already typed is lost.
		findViewById(R.id.account_row).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				showPickAccount();
			}
		});
	}
	
	/**
	 * Needs a non-null account, because it reads account.proto for the hint, and needs the
	 * add_buddy_view layout set first.
	 */
	private void setupViews()
	{
		setupAccountRow();
		
		((TextView)findViewById(R.id.save_button_text)).setText(R.string.add);
		((TextView)findViewById(R.id.header_name)).setText(R.string.add_contact);
		((EditText)findViewById(R.id.buddy_uid)).setHint(getIdHint(account.proto));
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				setResult(RESULT_CANCELED)	;
				finish();
			}
		});
		
		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				addFriend();
			}			
		});		
	}
	
	private void showPickAccount()
	{
		Intent i = new Intent(this, AccountPick.class);
		i.putExtra("show_addable", true);
		startActivityForResult(i, AccountPick.REQEST_CODE_PICK);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == AccountPick.REQEST_CODE_PICK)
		{
			// 44: the picker had no addable accounts
			if (resultCode == AccountPick.RESULT_CODE_FAILED)
			{
				Util.showToast(this, R.string.no_addable_accounts, Toast.LENGTH_LONG);
				finish();
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				// On RESULT_OK the result Intent is expected to carry the "uid" and "proto"
				// extras; the lookup result is dereferenced straight away.
				String account_uid = data.getStringExtra("uid");
				String protoName = data.getStringExtra("proto");
				account = IWI.accounts.getAccount(account_uid, Proto.fromString(protoName));
				// IWI contacts are added through the directory search
				if (account.isIwi())
				{
					// Returning here skips inflating the form; this screen closes and directory
					// search opens in its place.
					Intent intent = new Intent(this, Searchable.class).putExtra("show_only_dir", true);
					startActivity(intent);
					finish();
					return;
				}
				setContentView(R.layout.add_buddy_view);
				setupViews();
			}
			else
			{
				// A cancel before any account was picked closes the screen, since it still has no
				// layout. After an earlier pick, the existing form stays.
				if (account == null)	// means we haven't selected anything
					finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is only set once a pick comes back, in onActivityResult.
		showPickAccount();
	}
}
