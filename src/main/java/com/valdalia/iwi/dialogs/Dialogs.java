/*
 * Builds and at once shows a yes/no alert for a message resource, leaving each button's behaviour
 * to the caller's listeners; no dialog reference is returned, so callers can only react through
 * those listeners.
 */
package com.valdalia.iwi.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdalia.iwi.R;

public class Dialogs {
	public static void showConfirmationDialog(Context context, int resId, boolean cancelable, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(resId).setCancelable(cancelable).setPositiveButton(R.string.yes, yesListener).setNegativeButton(R.string.no, noListener);
		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}
}
