/*
 * A photo message row with a progress bar for an upload tracked by a request ID, holding at most
 * one image and no click listener. setMax and setProgress only store values. They reach the bar on
 * the next getView, which sets the bar and then lets PhotoMessage bind the images through the
 * overridden setupImages.
 */
package com.valdalia.iwi.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.valdalia.iwi.R;

public class ProgressMessage extends PhotoMessage
{
	public static class ProgressMessageHolder extends PhotoMessage.PhotoMessageHolder
	{

		public ProgressBar progressView;

		protected View newView(LayoutInflater layoutinflater, int layoutId)
		{
			// layoutId is ignored and the progress layout is always inflated, so the parent holder
			// also finds its container there.
			View v = super.newView(layoutinflater, R.layout.progress_message_view);
			progressView = (ProgressBar)v.findViewById(R.id.progress_bar);
			v.setTag(this);
			return v;
		}
	}


	private final String request_id;
	private int max;
	private int progress;

	public ProgressMessage(String key, String author, String alias, String message, Message.MessageType messagetype, long time, long index, String url,
			String requestId)
	{
		super(key, author, alias, message, messagetype, time, index, url, null);
		request_id = requestId;
	}

	public String getID()
	{
		return request_id;
	}

	public View getView(int position, View view, LayoutInflater layoutinflater)
	{
		if(view == null || view.getTag() == null)
			view = newView(layoutinflater);
		ProgressMessageHolder progressmessageholder = (ProgressMessageHolder)view.getTag();
		progressmessageholder.progressView.setMax(max);
		progressmessageholder.progressView.setProgress(progress);
		// The view passed up already has this holder as its tag, so the parent reuses it rather
		// than inflating a plain photo row.
		return super.getView(position, view, layoutinflater);
	}

	public int getViewType()
	{
		return VIEW_TYPE_PROGRESS;
	}

	protected View newView(LayoutInflater layoutinflater)
	{
		return (new ProgressMessageHolder()).newView(layoutinflater, R.layout.progress_message_view);
	}

	public void setMax(int max)
	{
		this.max = max;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	protected void setupImages(PhotoMessage.PhotoMessageHolder photomessageholder, Context context)
	{
		super.setupImages(photomessageholder, context, false);
	}
}
