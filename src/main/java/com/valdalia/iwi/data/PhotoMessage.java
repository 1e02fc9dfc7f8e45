/*
 * A chat message row that shows up to three photos in a horizontal container. The constructors fix
 * photoUrls and photoCount once. getView gets or inflates a row; setupImages then makes the
 * holder's ImageView list exactly photoCount long and starts an asynchronous load for each URL
 * through the shared ImageLoader. After that, the parent fills in the rest of the row.
 */
package com.valdalia.iwi.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdalia.iwi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoMessage extends IMMessage
{
	public static class PhotoMessageHolder extends IMMessage.IMMessageHolder
	{

		public LinearLayout container;
		public ArrayList<View> imgView;


		protected View newView(LayoutInflater layoutinflater, int resId)
		{
			View view = super.newView(layoutinflater, resId);
			container = (LinearLayout)view.findViewById(R.id.container);
			imgView = new ArrayList<View>();
			// The holder is stored as the tag after the parent's setup, so the tag read back in
			// getView is this holder.
			view.setTag(this);
			return view;
		}

	}


	final View.OnClickListener clickListener;
	final int photoCount;
	final String photoUrls[];

	public PhotoMessage(String key, String author, String alias, String message, Message.MessageType messagetype, long time, long index, String url,
			android.view.View.OnClickListener onclicklistener)
	{
		super(key, author, alias, message, messagetype, time, index);
		clickListener = onclicklistener;
		
		if(url == null)
		{
			photoCount = 0;
			photoUrls = new String[0];
		}
		else
		{
			photoCount = 1;
			photoUrls = new String[1];
			photoUrls[0] = url;			
		}
	}

	public PhotoMessage(String key, String author, String alias, String message, Message.MessageType messagetype, long time, long index, JSONArray jsonarray, android.view.View.OnClickListener onclicklistener)
	{
		super(key, author, alias, message, messagetype, time, index);
		clickListener = onclicklistener;
		if(jsonarray == null)
			photoCount = 0;
		else
		{
			// At most three photos are kept; any extra array items are ignored.
			photoCount = Math.min(3, jsonarray.length());
		}
		photoUrls = new String[photoCount];
		for(int i = 0; i < photoCount; i++)
			try
			{
				Object args[] = new Object[2];
				args[0] = jsonarray.getString(i);
				args[1] = "400x400";
				// The size suffix is appended directly, so "/o/abc" becomes "/o/abc400x400". If
				// reading an item fails, its slot stays null.
				photoUrls[i] = String.format("%s%s", args);
			}
			catch(JSONException jsonexception)
			{
				jsonexception.printStackTrace();
			}

	}

	private ImageView newImgView(Context context)
	{
		ImageView imageview = new ImageView(context);
		// Each image gets 3 px of padding and is scaled to fit inside its slot, keeping its aspect
		// ratio.
		imageview.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
		imageview.setPadding(3, 3, 3, 3);
		// The weight of 1 makes all images share the container's width equally.
		imageview.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		return imageview;
	}

	public View getView(int position, View view, LayoutInflater layoutinflater)
	{
		if(view == null || view.getTag() == null)
			view = newView(layoutinflater);
		// The cast assumes a recycled view with a tag was built by this class's newView; a view
		// without a tag is replaced by a new one.
		PhotoMessageHolder photomessageholder = (PhotoMessageHolder)view.getTag();
		setupImages(photomessageholder, layoutinflater.getContext());
		return super.getView(position, view, layoutinflater);
	}

	public int getViewType()
	{
		return VIEW_TYPE_PHOTO;
	}

	protected View newView(LayoutInflater layoutinflater)
	{
		return (new PhotoMessageHolder()).newView(layoutinflater, R.layout.photo_message_view);
	}

	protected void setupImages(PhotoMessageHolder photomessageholder, Context context)
	{
		setupImages(photomessageholder, context, true);
	}

	/**
	 * With withListener false no listener is set. A listener already set on a recycled ImageView is not
	 * cleared.
	 */
	protected void setupImages(PhotoMessageHolder photomessageholder, Context context, boolean withListener)
	{
		// Surplus views are removed from the end of both the list and the container, so the two
		// stay in step; a row reused from a three-photo message for a one-photo message drops two.
		while(photomessageholder.imgView.size() > photoCount) 
		{
			int i = photomessageholder.imgView.size() - 1;
			photomessageholder.container.removeView(photomessageholder.imgView.remove(i));
		}
		while(photomessageholder.imgView.size() < photoCount)
		{
			ImageView imageview = newImgView(context);
			photomessageholder.imgView.add(imageview);
			photomessageholder.container.addView(imageview);
		}

		for(int j = 0; j < photoCount; j++) 
		{
			String photoUrl = photoUrls[j];
			ImageView clickImage = (ImageView)photomessageholder.imgView.get(j);
			if(clickListener != null && withListener)
				clickImage.setOnClickListener(clickListener);
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_menu_gallery)				
			.showImageForEmptyUri(R.drawable.ic_menu_gallery)				
			.showImageOnFail(R.drawable.ic_menu_gallery)
			.build();
			// The stub drawable shows while loading and also stands in for an empty URI or a
			// failed load.
			ImageLoader.getInstance().displayImage(photoUrl, clickImage, options);

		}

	}

}
