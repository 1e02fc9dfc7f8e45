/*
 * Builds a photo record from a JSON object with its ID, file name, batch ID and a list of two-int
 * sizes. It turns that record into server paths: PREFIX plus the photo ID, optionally followed by
 * one size written as width x height.
 */
package com.valdalia.iwi.data;

import com.valdalia.iwi.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
	public static final String PREFIX = "/o/";
	private static final String TAG = Photo.class.getSimpleName();
	public final String photoID;
	public final String filename;
	public final String batchID;
	public final ArrayList sizes;

	public Photo(JSONObject jsonobject)
	{
		photoID = JSONUtil.getString("photoID", jsonobject);
		filename = JSONUtil.getString("filename", jsonobject);
		batchID = JSONUtil.getString("batchID", jsonobject);
		sizes = new ArrayList();
		for(Iterator iterator = JSONUtil.jsonArrayToList(JSONUtil.getJSONArray("sizes", jsonobject)).iterator(); iterator.hasNext();)
		{
			// Each entry must be a JSON array with two ints; an entry that fails to read is
			// printed and skipped.
			JSONArray jsonarray = (JSONArray)iterator.next();
			try
			{
				int[] intarray = (new int[] {
						jsonarray.getInt(0), jsonarray.getInt(1)
				});
				sizes.add(intarray);
			}
			catch(JSONException jsonexception)
			{
				jsonexception.printStackTrace();
			}
		}

	}

	public String getURL()
	{
		return (new StringBuilder()).append(PREFIX).append(photoID).toString();
	}

	public String getURL(int sizeIndex)
	{
		// An index past the end clamps to the last size, so with sizes [[640,480]], getURL(5) ends
		// in "640x480".
		int[] size = (int[])sizes.get(Math.min(sizeIndex, sizes.size() - 1));
		String base = (new StringBuilder()).append(PREFIX).append(photoID).toString();
		Object args[] = new Object[3];
		args[0] = base;
		args[1] = Integer.valueOf(size[0]);
		args[2] = Integer.valueOf(size[1]);
		return String.format("%s%sx%s", args);
	}

	public String getURL(int width, int height)
	{
		// normalize so that the first dimension is the larger one
		if(width < height)
		{
			width ^= height;
			height ^= width;
			width ^= height;
		}
		int best[] = (int[])sizes.get(0);
		for(Iterator iterator = sizes.iterator(); iterator.hasNext();)
		{
			int size[] = (int[])iterator.next();
			int x = size[0];
			int y = size[1];
			if(x < y)
			{
				x ^= y;
				y ^= x;
				x ^= y;
			}
			// Both sides are compared with the longer side first, and the last fitting size in
			// list order wins, not the largest. With sizes [[100,200],[800,600]] and a request of
			// 300x300, [100,200] is chosen. If none fits, the first size stays.
			if(x <= width && y <= height)
				best = size;
		}

		Object args[] = new Object[3];
		args[0] = photoID;
		args[1] = Integer.valueOf(best[0]);
		args[2] = Integer.valueOf(best[1]);
		return String.format("/o/%s%sx%s", args);
	}
}
