package com.valdalia.iwi.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdalia.iwi.util.IWILOG;

/**
 * Receives the store's broadcasts and hands them to BillingService: a notification of a purchase
 * becomes a request for its purchase information; the purchase state and the response codes go on
 * with their own action and extras.
 */
public class BillingReceiver extends BroadcastReceiver {

	private final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		IWILOG.i(TAG, "onReceive() action: " + action);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			intent = new Intent(C.ACTION_GET_PURCHASE_INFORMATION).putExtra("notification_id",
					intent.getStringExtra("notification_id"));
		}
		BillingService.getInstance().handleCommand(intent, 0);
	}
}
