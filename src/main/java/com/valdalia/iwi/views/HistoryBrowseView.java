/*
 * Shows one buddy's conversation history starting from a given timestamp and pages it both ways
 * through IWI.convhistory. Scrolling to the end sends a "HistoryBrowseDown" request from the last
 * message's timestamp, and its results are appended. Pull-to-refresh sends a "HistoryBrowseUp"
 * request ending at the first message's timestamp, and its results are inserted at the top.
 * Replies reach the listener callbacks only between onResume and onPause. howMuchToScroll counts
 * top insertions during one upward batch until onHistoryArrived resets it.
 */
package com.valdalia.iwi.views;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AbsListView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.HistoryBrowseAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.managers.ConvHistoryListener;
import com.valdalia.iwi.util.IWILOG;

import java.util.ArrayList;

public class HistoryBrowseView extends Activity implements ConvHistoryListener
{
	private String query;
	private PullToRefreshListView listview;
	private HistoryBrowseAdapter adapter;
	private long timestamp;
	
	private Buddy buddy;
	
	private static final String TAG = "HistoryBrowseView";
	
	private int howMuchToScroll;
	/**
	 * Timestamp of the last item when the last downward request was sent. While the list sits at
	 * its end, repeated onScroll calls send nothing until a different message becomes last.
	 */
	private long lastLoadMoreTimeStampt;
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// True when the last visible row is the final item: for example first 10, visible 10
			// and total 20 gives 20 >= 20.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
			
			// The empty check also keeps getItem(count - 1) from being called with -1.
			if ( adapter.getCount() ==0 || lastLoadMoreTimeStampt == ((Message) adapter.getItem(adapter.getCount() - 1)).getTimestamp() )
				loadMore = false;
			
			if ( loadMore )
			{
				lastLoadMoreTimeStampt	= ((Message) adapter.getItem(adapter.getCount() - 1)).getTimestamp();
				
				IWILOG.i(TAG, "on Scroll: the last message is " + adapter.getItem(adapter.getCount() - 1) );
				
				IWI.convhistory.sendGetConversation(buddy,"HistoryBrowseDown", lastLoadMoreTimeStampt, -1l, 20, false);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
	    IWI.appActivity.activityResume(this);
		IWI.convhistory.subscribe(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		 IWI.convhistory.unsubscribe(this);
		    IWI.appActivity.activityPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_browse_view);

	    String buddy_uid;
	    Proto proto;
	    String resource;

        // The "uid" extra is required, because toLowerCase is called on it directly.
        buddy_uid = getIntent().getStringExtra("uid").toLowerCase();
        proto = Proto.fromString(getIntent().getStringExtra("proto"));
        resource = getIntent().getStringExtra("buid");
        buddy = IWI.buddyList.getBuddy(buddy_uid, proto, resource);
        // If the buddy is not in the buddy list, a standalone Buddy is built so that the
        // callbacks' equals checks still have something to match.
        if (buddy == null)
        	buddy = new Buddy(buddy_uid, proto, resource);
        setTitle(buddy.getDisplAlias());
        
		query = getIntent().getStringExtra("query");

		// Without a "timestamp" extra, the first request starts from 0.
		timestamp = getIntent().getLongExtra("timestamp", 0);
		howMuchToScroll = 0;
		
		adapter = new HistoryBrowseAdapter(this, new ArrayList<Message>(), query);
		
		listview = (PullToRefreshListView) findViewById(R.id.listview);
		listview.setAdapter( adapter );
		
		lastLoadMoreTimeStampt = 0;
		
		IWI.convhistory.sendGetConversation(buddy,"HistoryBrowseDown",timestamp,-1l,20,false);
		
		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh()
			{
				// With an empty list there is no first message to anchor on, so no upward request
				// is sent.
				if ( adapter.getCount() ==0 )
					IWILOG.e(TAG, " the adapter is null ??? ");
				else				
					IWI.convhistory.sendGetConversation(buddy,"HistoryBrowseUp",0L,((Message) adapter.getItem(0)).getTimestamp(),20,true);
			}
		});
		
		listview.setOnScrollListener(onScrollListener);
	}
	
	
	@Override
	public void onSearchResultsArrived(int fId) {}
	
	@Override
	public void onSearchResult(Message m, int fId) {}

	@Override
	public void onConversationArrived(Buddy buddy, Message m,
			String operationId)
	{
		// Callbacks for other buddies are ignored, and messages already in the adapter are dropped
		// as duplicates.
		if ( buddy.equals(this.buddy) )
		{
			if ( !adapter.contains(m) )
			{
				if ( operationId.equals("HistoryBrowseDown") )
					adapter.add(m);
				else
				{
					// Each upward result goes right after the ones before it, so a batch keeps its
					// arrival order above the old items: [A,B] with X then Y becomes [X,A,B], then
					// [X,Y,A,B].
					adapter.insert(m, howMuchToScroll);
					howMuchToScroll ++;
				}
			}
		}
	}

	@Override
	public void onHistoryArrived(Buddy buddy, String operationId) 
	{
		// The end of an upward batch stops the refresh indicator and selects the first old item
		// (index 2, A, in the example above), then resets the counter for the next batch.
		if ( buddy.equals(this.buddy) && operationId.equals("HistoryBrowseUp") )
		{
			listview.onRefreshComplete();
			
			listview.setSelection( howMuchToScroll);
			
			howMuchToScroll = 0;
		}
	}
}
