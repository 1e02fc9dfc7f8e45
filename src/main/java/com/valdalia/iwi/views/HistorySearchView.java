/*
 * Searches message history, either for one buddy when a "uid" extra is given or across all online
 * accounts when there is no buddy. onCreate enables search through IWI.convhistory. Each text
 * change passes the new query to the adapter, which owns the current query id. Results and
 * end-of-results signals carry an fId, and only those equal to adapter.getQueryId() are used, so
 * answers to replaced queries are dropped. Listener callbacks arrive only between onResume and
 * onPause.
 */
package com.valdalia.iwi.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.IWIActivity;
import com.valdalia.iwi.adapters.HistorySearchAdapter;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.managers.ConvHistoryListener;
import com.valdalia.iwi.util.IWILOG;

import java.util.ArrayList;
import java.util.List;

public class HistorySearchView extends IWIActivity implements ConvHistoryListener
{
	private static final String TAG = "HistorySearchView";
	private HistorySearchAdapter adapter;
	
	private ListView listview;
	private EditText searchText;
	private Buddy buddy;
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override public void onScrollStateChanged(AbsListView view, int scrollstate) {};
		@Override public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
		{
			// Passes the index just past the last visible row together with the total count, so
			// the adapter can decide about loading more.
			adapter.handleScroll(firstVisibleItem + visibleItemCount, totalItemCount);
		}
	};
	
	private TextWatcher watcher = new  TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// Jumps back to the top before the query changes so that new results are shown from
			// the start; this is skipped when the list has no rows.
			if (listview.getChildCount() > 0) 
				listview.setSelection(0);
			adapter.setQuery( searchText.getText().toString() );
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		IWI.convhistory.subscribe(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		 IWI.convhistory.unsubscribe(this);
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.history_view);

		Buddy buddy;
		String uid;
		Proto protocol;
		String buid;
		
		Intent intent;
		intent = getIntent();
		// Missing extras fall back to "", PROTO_UNKNOWN and "".
		if (intent.hasExtra("uid") ) 
			uid = intent.getStringExtra("uid").toLowerCase();
		else
			uid = "";

		if (intent.hasExtra("proto")) 
			protocol = Proto.fromString(intent.getStringExtra("proto"));
		else
			protocol = Proto.PROTO_UNKNOWN;

		if (intent.hasExtra("buid")) 
			buid = intent.getStringExtra("buid");
		else
			buid = "";
		
		// A null buddy, either from a missing "uid" or from the lookup, switches to the search
		// over all accounts below.
		if (intent.hasExtra("uid") ) 
			buddy = IWI.buddyList.getBuddy(uid, protocol, buid);
		else
			buddy = null;
		this.buddy = buddy;
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{ finish(); }
		});
		
		IWILOG.e(TAG, "enable search");
		if ( this.buddy == null )
		{
			// Only accounts in the ONLINE state are searched.
			List<Account> accounts = IWI.accounts.getAccounts(Account.State.ONLINE);
			IWI.convhistory.sendEnableSearch(accounts);
		} 
		else
			IWI.convhistory.sendEnableSearch(buddy);
		
		listview = (ListView)findViewById(R.id.history_listview);

		searchText=(EditText)findViewById(R.id.history_search);
		searchText.addTextChangedListener( watcher );

		adapter=new HistorySearchAdapter(this, new ArrayList<Message>(), searchText.getText().toString(), buddy);
		listview.setAdapter( adapter );
		listview.setOnScrollListener(onScrollListener);
		
		if ( this.buddy != null )
			setTitle( getTitle() + ": " + this.buddy.getDisplAlias() );
		
		super.setActionBarAsBack();
	}

	@Override
	public void onSearchResultsArrived(int fId)
	{
		IWILOG.i(TAG, " onSearchResultsArrived " + fId + " adapter " + adapter.getQueryId());
		// An end-of-results signal for any other query id is ignored.
		if ( fId == adapter.getQueryId() )
			adapter.handleSearchResultsArrived();
	}
	
	@Override
	public void onHistoryArrived(Buddy buddy, String operationId) { }
	
	// new search result arrived
	@Override
	public void onSearchResult(Message m, int fId) 
	{
		IWILOG.i(TAG, "on Message arrived :  " + m + " fId : " + fId);
		
		// Results tagged with an older query id are dropped.
		if ( adapter.getQueryId() == fId )
			adapter.add(m);
	}
	
	@Override
	public void onConversationArrived(Buddy buddy, Message m,
			String operationId) 
	{
	}
}
