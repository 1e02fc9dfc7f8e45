/*
 * Holds conversation-history search results in newest-first order and pages more of them in
 * through IWI.convhistory. setQuery gives the search a new id, sends the first request and marks
 * old rows for removal. The removal happens on the next add or handleSearchResultsArrived call,
 * whichever comes first. handleScroll asks for the next page, older than the last row, while no
 * request is pending. Each row is covered by a transparent button that opens HistoryBrowseView at
 * that message.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.IMMessage;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.HistoryBrowseView;

import java.util.List;

public class HistorySearchAdapter extends ArrayAdapter<Message> {

	/**
	 * Page size sent with every request.
	 */
	private int LIMIT = 30;

	/**
	 * Set by setQuery so that old results are dropped only when the next add or arrival call
	 * comes, not at query time.
	 */
	private boolean clearAdapter = false;
	/**
	 * True while a request is outstanding; while set, handleScroll sends no further page request.
	 */
	private boolean isArriving = false;

	private String query;

	private int queryId;

	private Context context;

	private Buddy buddy;

	/**
	 * Timestamp of the last row when the previous page was requested; a repeat request for the
	 * same last row is skipped.
	 */
	private long lastLoadMoreTimeStampt = 0;

	private LayoutInflater inflater;

	public HistorySearchAdapter(Context context, List<Message> list, String query, Buddy buddy) {
		super(context, R.layout.message_view);
		this.context = context;
		this.buddy = buddy;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.query = query;
	}

	@Override
	public void add(Message message) {
		if (clearAdapter) {
			clear();
			clearAdapter = false;
		}
		// Duplicates by equals are ignored. A new message goes before the first row with an older
		// timestamp, keeping descending order: with rows 300, 200, 100, a 250 lands at index 1. A
		// message with an equal or older timestamp than every row goes to the end.
		if (!contains(message)) {
			for(int i=0; i<getCount(); i++) {
				if (getItem(i).getTimestamp() < message.getTimestamp()) {
					super.insert(message, i);
					return;
				}
			}
			super.add(message);
		}
	}

	public boolean contains(Message message) {
		boolean result = false;
		for(int i=0; i<getCount(); i++) {
			if (getItem(i).equals(message)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	public int getQueryId() {
		return queryId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message message = getItem(position);
		final String key = message.getKey();
		// A new FrameLayout and Button are built on every call. The button fills the wrapper above
		// the message view, so it catches taps on the whole row.
		FrameLayout wrapper = new FrameLayout(context);
		wrapper.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		View view = message.getView(position, convertView, inflater);
		Message.MessageHolder holder = (Message.MessageHolder) view.getTag();
		// Only IM messages get the query highlighted and their text limited to 10 lines.
		if(holder instanceof IMMessage.IMMessageHolder){
			TextView msgView = ((IMMessage.IMMessageHolder) holder).msgView;
			msgView.setText(Util.highlightSpannable(message.getMessage(), query));
			msgView.setMinHeight(0);
			msgView.setMaxLines(10);
		}
		holder.picAndPrim.setVisibility(View.GONE);
		holder.blueBar.setVisibility(View.GONE);
		((RelativeLayout.LayoutParams)holder.placeholder.getLayoutParams()).leftMargin = 10;
		holder.buddyName.setText(message.getAlias());
		view.setBackgroundResource(R.color.buddy_message_bcolor);
		Button btn = new Button(context);
		btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.addView(view);
		wrapper.addView(btn);
		view = wrapper;
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extras identify the conversation from the message key and add the query and
				// timestamp. The NEW_TASK flag lets startActivity work when context is not an
				// Activity.
				Intent i = new Intent(context, HistoryBrowseView.class);
				i.putExtra("uid", Util.getUid(key));
				i.putExtra("proto", Util.getProto(key).toString());
				i.putExtra("buid", Util.getBuid(key));
				i.putExtra("query", query);
				i.putExtra("timestamp", message.getTimestamp());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return Message.VIEW_TYPES_COUNT;
	}

	public void handleScroll(int firstVisibleItem, int totalItemCount) {
		// A page load starts only when firstVisibleItem has reached totalItemCount. It is
		// cancelled when a request is pending, when the list is empty, or when the last row still
		// has the timestamp of the previous load.
		boolean isLastItem = firstVisibleItem >= totalItemCount;
		if (isArriving || totalItemCount == 0 || lastLoadMoreTimeStampt == getItem(getCount()-1).getTimestamp()) {
			isLastItem = false;
		}
		if (isLastItem) {
			lastLoadMoreTimeStampt = getItem(getCount()-1).getTimestamp();
			isArriving = true;
			// With no buddy, the search covers every online account; otherwise it covers only that
			// buddy's history. In both cases the last row's timestamp, divided by 1000, is sent as
			// the bound.
			if(buddy == null) {
				List<Account> accList = IWI.accounts.getAccounts(Account.State.ONLINE);
				IWI.convhistory.sendGetMessagesList(
					accList, query, -1L, getItem(getCount()-1).getTimestamp()/1000, LIMIT, queryId
				);
			}
			else {
				IWI.convhistory.sendGetMessagesList(
					buddy, query, -1L, getItem(getCount()-1).getTimestamp()/1000, LIMIT, queryId
				);
			}
		}
	}

	/**
	 * Clears stale rows even if no message arrived for the new query, then allows paging again.
	 */
	public void handleSearchResultsArrived() {
		if (clearAdapter) {
			clear();
			clearAdapter = false;
		}
		isArriving = false;
	}

	public void setQuery(String query) {
		this.query = query;
		// Each new query gets a fresh id, sent with every request for it and readable through
		// getQueryId.
		queryId+=1;
		isArriving = true;
		clearAdapter = true;
		if(buddy == null) {
			List<Account> accList = IWI.accounts.getAccounts(Account.State.ONLINE);
			IWI.convhistory.sendGetMessagesList(accList, this.query, -1L, -1L, LIMIT, queryId);
		}
		else {
			IWI.convhistory.sendGetMessagesList(buddy, this.query, -1L, -1L, LIMIT, queryId);
		}
	}
}
