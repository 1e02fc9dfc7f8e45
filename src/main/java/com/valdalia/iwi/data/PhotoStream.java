package com.valdalia.iwi.data;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;

import junit.framework.Assert;

import org.json.JSONObject;

/**
 * A user's photo list for one protocol. Photos are stored oldest first, but positions count from
 * the newest.
 */
public class PhotoStream
{
	/**
	 * The user this photo stream comes from.
	 */
	public final String uid;
	/**
	 * The protocol of this photo stream.
	 */
	public final Proto proto;
	/**
	 * The number of photos there can be in this photo stream.
	 */
	public int quota;
	/**
	 * The unique identifier for this photo stream.
	 */
	public final String streamID;
	/**
	 * The number of photos that are already used in this photo stream.
	 */
	public int used;
	
	private final ArrayList photoObjects;

	public PhotoStream(String userId, Proto streamProto, int streamQuota, JSONObject jsonobject)
	{
		uid = userId;
		proto = streamProto;
		quota = streamQuota;
		streamID = JSONUtil.getString("streamID", jsonobject);
		used = JSONUtil.getInt("used", jsonobject);
		photoObjects = new ArrayList();
		Photo photo;
		// Photos are appended in JSON order, so the last JSON entry becomes position 0.
		for(Iterator iterator = JSONUtil.jsonArrayToList(JSONUtil.getJSONArray("photoObjects", jsonobject)).iterator(); iterator.hasNext(); addPhoto(photo))
		{
			JSONObject photoJson = (JSONObject)iterator.next();
			photo = new Photo(photoJson);
		}

	}

	public void addPhoto(Photo photo)
	{
		photoObjects.add(photo);
	}

	/**
	 * Removes only the first photo with this ID. An unknown ID changes nothing.
	 */
	public void deletePhoto(String photoID)
	{
		for(int i = 0; i < photoObjects.size(); i++)
		{
			if(!((Photo)photoObjects.get(i)).photoID.equals(photoID))
				continue;
			photoObjects.remove(i);
			break;
		}

	}

	public String getKey()
	{
		Object args[] = new Object[1];
		args[0] = proto;
		// Key is uid, "#", then the protocol name, e.g. "u1#msn" for PROTO_MSN.
		return (new StringBuilder()).append(uid).append("#").append(String.format("%s", args)).toString();
	}

	public Photo getPhoto(int position)
	{
		boolean flag;
		if(position >= 0)
			flag = true;
		else
			flag = false;
		// An out-of-range position fails with a JUnit assertion error. With 5 photos, position 0
		// maps to index 4.
		Assert.assertTrue(flag);
		int count = photoObjects.size();
		if(position < count)
			flag = true;
		else
			flag = false;
		Assert.assertTrue(flag);
		// positions count from the newest photo, which is stored last
		return (Photo)photoObjects.get(count - position - 1);
	}

	public int getPhotoPos(String photoID)
	{
		int count = photoObjects.size();
		for(int j = 0; j < count; j++)
		{
			if(!((Photo)photoObjects.get(j)).photoID.equals(photoID))
				continue;
			// Inverse of getPhoto. With 5 photos, index 1 gives position 3.
			return count - j - 1;
		}

		return -1;
	}

	public int getPhotosCount()
	{
		return photoObjects.size();
	}

	public void sendDeletePhoto(int position)
	{
		IWI.photos.sendDeletePhoto(uid, proto, streamID, getPhoto(position).photoID);
	}

	/**
	 * Sends the request only when the ID is in this stream. The local list is unchanged until
	 * deletePhoto is called.
	 */
	public void sendDeletePhoto(String photoID)
	{
		for(int i = 0; i < photoObjects.size(); i++)
		{
			if(!((Photo)photoObjects.get(i)).photoID.equals(photoID))
				continue;
			IWI.photos.sendDeletePhoto(uid, proto, streamID, photoID);
			break;
		}

	}
}
