/*
 * Holds one suggested friend's username, profile photo ID, display name and user ID in final
 * fields.
 */
package com.valdalia.iwi.data;

public class SuggestedFriendsResult
{
	public final String username;
	public final String profile_photo_id;
	public final String display_name;
	public final String uid;

	public SuggestedFriendsResult(String username, String profilePhoto, String displayName, String uid)
	{
		this.username = username;
		profile_photo_id = profilePhoto;
		display_name = displayName;
		this.uid = uid;
	}
}
