/*
 * Drives the home screen's tab bar and its two headers. newTab wires each tab view to one shared
 * click listener and stores the Tab under its view id. A click, or setSelectedNavigationItem
 * simulating one, moves the selection and calls the tab's listener hooks. setHeader then chooses
 * which header shows: on two-pane layouts both may appear, and on phones only one. setIMHeader
 * fills the chat header from the buddy behind a chat key, and updateIMHeader refreshes it from the
 * currently open chat.
 */
package com.valdalia.iwi.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IwiBar {
	public final static String TAG = IwiBar.class.getSimpleName();

	final Home home;
	final View homeHeader;
	final View imHeader;
	final View headerPrimLine;
	final TextView imHeaderName;
	Tab currentTab;
	
	/**
	 * Maps a tab view's id (a boxed Integer) to its Tab. Only newTab fills it, so registering a
	 * second tab with the same id replaces the first.
	 */
	final HashMap viewId2Tab = new HashMap();
	
	View.OnClickListener tabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The clicked view's id matches the key newTab stored, because newTab found that view
			// by the same id.
			Tab tab = (Tab) viewId2Tab.get(v.getId());
			
			// Tab does not override equals, so this is an identity test. Tapping the current tab
			// again only fires onTabReselected and leaves the selection unchanged.
			if (tab.equals(currentTab)) {
				tab.listener.onTabReselected(tab);
			} else {
				// currentTab is null until the first selection, so the first click has nothing to
				// unselect.
				if (currentTab != null) {
					currentTab.view.setSelected(false);
					currentTab.listener.onTabUnselected(currentTab);
				}
				
				tab.view.setSelected(true);
				
				tab.listener.onTabSelected(tab);
				currentTab = tab;
			}
			
			
		}
	};

	public IwiBar(Home hm) {
		this.homeHeader = hm.findViewById(R.id.home_header);
		this.imHeader = hm.findViewById(R.id.im_view_header);
		
		this.home = hm;
		this.imHeaderName = (TextView) imHeader.findViewById(R.id.header_name);
		this.headerPrimLine = imHeader.findViewById(R.id.buddy_primitive_line);
	}

	//private methods
	private void setHeader(final Integer curPosition) {
		// Two-pane layouts ignore the position. On phones the chat tab's position shows only the
		// chat header, and any other position shows only the home header.
		if (home.isTwoPane()) {
			//on tablet
			setTabletHeader();
		} else {
			// on smart phone
			if(curPosition == home.tabChat.getPosition()){
				imHeader.setVisibility(View.VISIBLE);
				homeHeader.setVisibility(View.GONE);
			}else{
				imHeader.setVisibility(View.GONE);
				homeHeader.setVisibility(View.VISIBLE);				
			}
		}		
	}
		
	//public methods ==================================================
	
	public boolean isChatCurrentTab(){
		// True only when the selected tab was created with order 1.
		return currentTab.getPosition() == 1;
	}
	
	
	/**
	 * The order argument becomes the Tab's position, the value that setSelectedNavigationItem and
	 * setHeader match against.
	 */
	public Tab newTab(Activity activity, int tabId, int order, TabListener listener){
		View btn = activity.findViewById(tabId);
		btn.setOnClickListener(tabClickListener);
		Tab t = new Tab(order, btn, listener);
		viewId2Tab.put(tabId, t);
		return t;
	}
	
	
	public void setIMHeader(final String key) {
		final Buddy buddy = IWI.buddyList.getBuddy(key);
		// An unknown key leaves the header as it was.
		if (buddy == null)
			return;
		TextView headerName = (TextView) imHeader.findViewById(R.id.header_name);
		headerName.setText( buddy.getDisplAlias());
		headerName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Buddy info opens only for groups or buddies whose proto is not Iwi. Tapping the
				// name of any other buddy does nothing.
				if (!buddy.proto.isIwi()
						|| buddy.isGroup())
								Util.showFriendInfo(home, key);
			}
		});
				
		updatePrimLine(buddy);
		ViewGroup shortcutWraper = (ViewGroup) imHeader
				.findViewById(R.id.header_action_shortcut_wrapper);
		ImageView shortcutImg = (ImageView) imHeader
				.findViewById(R.id.header_action_shortcut);

		// The back button is wired only on phones, where it returns to the tab at position 0
		// through a simulated tab click.
		if (!home.isTwoPane())
			imHeader.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			
							@Override
							public void onClick(View arg0) {
								setSelectedNavigationItem(0);
							}
						});

		imHeader.findViewById(R.id.header_actions).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Toggles the right drawer and always closes the left drawer with animation.
				home.toggleRightDrawer();
				home.leftUndergarment.closeDrawer(true);
			}
		});

		// Groups, existing contacts and buddies never messaged hide the whole shortcut; everyone
		// else gets an add-contact shortcut.
		if (buddy.isGroup()) {
			shortcutWraper.setVisibility(View.GONE);
		} else if (IWI.buddyList.isContact(key) || !IWI.im.hasSentMessageToBuddy(key)) {
			shortcutWraper.setVisibility(View.GONE);
		} else {
			shortcutWraper.setVisibility(View.VISIBLE);
			shortcutImg.setImageResource( R.drawable.icn_contact_add_light);
							shortcutWraper.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// The chat key splits into three parts; index 1 is parsed as
									// the protocol, and the request targets Constants.IWI_LIST.
									final String[] uidProtoBuid = Util.getUidProtoBuid(key);
									IWI.buddyList.sendAddBuddy(uidProtoBuid[0], Proto.fromString(uidProtoBuid[1]), uidProtoBuid[2], Constants.IWI_LIST);
								}
							});
		}
	}

	/**
	 * Tabs are matched by position, not by view id. The call goes through tabClickListener, so the
	 * usual select, unselect or reselect hooks run. setHeader runs even when no tab has that
	 * position.
	 */
	public void setSelectedNavigationItem(Integer position) {
		// Select the tab at this position so that currentTab follows it
		Iterator it = viewId2Tab.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry entry = (Map.Entry)it.next();
	        if(((Tab)entry.getValue()).getPosition() == position){
	        	tabClickListener.onClick(((Tab)entry.getValue()).view);
	        	break;
	        }
	    }

		setHeader(position);
	}

	public void setTabletHeader(){
		homeHeader.setVisibility(View.VISIBLE);
		// With no open chat, the IM header is hidden and not refreshed.
		if(IWI.im.getCurrentOpenChatKey() != null){
			imHeader.setVisibility(View.VISIBLE);
			updateIMHeader();
		}
		else
			imHeader.setVisibility(View.GONE);		
	}
	
	public void updateIMHeader(){
		if(IWI.im.getCurrentOpenChatKey() != null)
			setIMHeader(IWI.im.getCurrentOpenChatKey());
	}
	
	public void updatePrimLine(Buddy buddy){
		// The header's colored line shows the buddy's prim value, mapped to a color by
		// Util.getPrimColor.
		int color = Util.getPrimColor(buddy.getPrim());
		headerPrimLine.setBackgroundColor(color);
	}
	//public static classes =====================================
	
	public static interface TabListener{
		void onTabSelected(Tab tab);
		void onTabUnselected(Tab tab);
		void onTabReselected(Tab tab);
	}
	
	public static class Tab {
		
		static final TabListener doNothingListener = new TabListener() {
			
			@Override
			public void onTabSelected(Tab tab) {
				// do nothing
			}
			
			@Override
			public void onTabReselected(Tab tab) {
				// do nothing
			}
			
			@Override
			public void onTabUnselected(Tab tab) {
				// do nothing
			}
		};
		
		final int position;
		final View view;
		final TabListener listener;

		public Tab(int position, View view,
				TabListener listener) {
			this.position = position;
			this.view = view;
			// A null listener becomes the shared no-op one, so the click handler can call listener
			// methods without checking for null.
			this.listener = listener == null ? doNothingListener : listener;
		}

		public int getPosition() {
			return position;
		}
		
	}
}
