/*
 * Shows an incoming buddy request as a cancelable alert whose message is filled from the request's
 * fields. Each of its three buttons sends one reply through the shared IWI.buddyList: add to the
 * default list, deny, or block.
 */
package com.valdalia.iwi.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.util.StringUtils;

public class BuddyRequestDialog extends AlertDialog {
	public BuddyRequestDialog(final Context context, final BuddyRequest request) {
		super(context);

		setTitle(R.string.friend_request);

		// from and to must stay in the same order: placeholder i in the buddy_request text is
		// paired with value i, so reordering one array without the other puts the wrong value into
		// the message.
		String[] from = new String[] { "[BUDDY]", "[BUDDY_ID]", "[NAME]" };
		String[] to = new String[] { request.getDisplAlias(), request.getBuid(), request.getAccountAlias() };

		final String message = StringUtils.getString(R.string.buddy_request, from, to, context);
		setMessage(message);

		setCancelable(true);

		setButton(context.getString(R.string.add), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IWI.buddyList.sendAuthAdd(request, context.getString(R.string.default_list));
			}
		});

		setButton2(context.getString(R.string.deny), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IWI.buddyList.sendAuthDeny(request);
			}
		});

		setButton3(context.getString(R.string.block), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IWI.buddyList.sendAuthBlock(request);
			}
		});
	}
}
