/*
 * Fills a LinearLayout with a header followed by one row per pending buddy request, rebuilding it
 * from IWI.buddyList on each refresh. Tapping a row opens a BuddyRequestDialog and hides the buddy
 * request notification.
 */
package com.valdalia.iwi.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.dialogs.BuddyRequestDialog;

import java.util.List;

public class NotificationCenter {

	
	private static final String TAG = NotificationCenter.class.getSimpleName();

	final LinearLayout root;
	final Context context;
	final LayoutInflater inflater;
	final View header;
	
	
	/**
	 * The context must be an Activity, since row clicks cast it to one to show the dialog.
	 */
	public NotificationCenter(LinearLayout layout, Context context) {
		this.root = layout;
		this.context = context;
		 inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 header = inflater.inflate(R.layout.notifications_header, null);
	}

	private View getBuddyRequestView(final BuddyRequest request){
		LinearLayout n = (LinearLayout) inflater.inflate(R.layout.notification_item_buddy, null);
		TextView display_alias = (TextView) n.findViewById(R.id.bottomtext);
		display_alias.setText(request.getDisplAlias());
		n.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new BuddyRequestDialog((Activity) context, request).show();
				IWI.iwiNotifications.hideBuddyRequestNotification();
			}
		});
		
		return n;
	}
	
	
	
	
	/**
	 * All children are removed first, including the single reused header, so the header can be
	 * added again; an empty request list leaves only the header.
	 */
	public void refresh() {
		root.removeAllViews();
		List<BuddyRequest> requests = IWI.buddyList.getBuddyRequests();
		root.addView(header);
		for (BuddyRequest buddyRequest : requests) {
			root.addView(getBuddyRequestView(buddyRequest));
			
		}
	}
	
}
