/*
 * Receives a broadcast and logs it, warning when its action is not boot-completed; a
 * boot-completed broadcast is only logged, and nothing else is done.
 */
package com.valdalia.iwi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdalia.iwi.util.IWILOG;

public class AutoStarter extends BroadcastReceiver {
	
	private static final String TAG = "AutoStarter";

	@Override
	public void onReceive(Context context, Intent intent) {
		IWILOG.i(TAG, "in onReceive() intent: " + intent);
	    if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
	    	IWILOG.w(TAG, "this is not for us! not doing anything!");
	    }
	    
	}
}
