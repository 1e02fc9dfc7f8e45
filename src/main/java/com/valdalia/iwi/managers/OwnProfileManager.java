/*
 * Holds the user's own profile and email-verified flag, and sends profile edits to the backend.
 * Each edit method builds a map of just the changed profile fields and hands it to updateProfile.
 * updateProfile wraps the map under "profile" with a fixed request id and sends it on the
 * iwiprofile channel, optionally with a callback. The username check is sent separately with its
 * own request id.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.NewPerson;
import com.valdalia.iwi.data.OwnProfile;
import com.valdalia.iwi.util.JSONUtil;

import fj.F;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OwnProfileManager extends BaseManager {

	public static final String SERVER_REPLY = "server_reply";
	public static final String IWI_PROFILE = "iwiprofile";
	public static final String SET_PROFILE_PIC = "webup_set_profile_picture";
	public static final String UPDATE_PROFILE = "web_update_profile";

	public static final String LIST_TYPED_ITEMS = "web_list_typed_items";
	public static final String SUGGEST_TYPED_ITEMS = "web_suggest_typed_items";
	public static final String ADD_TYPED_ITEM = "web_add_typed_item";
	public static final String REMOVE_TYPED_ITEM = "web_remove_typed_item";
	public static final String USERNAME_AVAILABLE = "web_username_available";

	public static final String DOMAIN_EMAIL_PREFIX = "domain_email_@";
	public static final String DOMAIN_DATE_PREFIX = "domain_date_@";

	private static final String TAG = OwnProfileManager.class.getSimpleName();

	/**
	 * Replaced by initProfile and setProfile; getIconPath checks for null before using it.
	 */
	private OwnProfile profile = new OwnProfile();

	private boolean emailVerified;

	public OwnProfileManager() {
		super(TAG);
	}

	public static String makeDomainKey(String domain) {
		return OwnProfileManager.DOMAIN_EMAIL_PREFIX + domain;
	}

	public static String makeEmail(String email, String domain) {
		return email + "@" + domain;
	}

	private void updateProfile(Map cmd) {
		updateProfile(cmd, null);
	}

	/**
	 * Sends {request_id, profile: cmd}; the callback may be null.
	 */
	private void updateProfile(Map cmd, F callback) {
		HashMap<String, Object> cm = new HashMap<String, Object>();
		cm.put("request_id", UPDATE_PROFILE);
		cm.put("profile", cmd);
		send(IWI_PROFILE, UPDATE_PROFILE, cm, callback);
	}

	public void addNewEmail(String domain, String email) {
		HashMap cmd = new HashMap();
		cmd.put(makeDomainKey(domain), email);
		updateProfile(cmd);
	}


	public String getIconPath() {
		return profile != null ? profile.getIconPath() : null;
	}

	public NewPerson getPerson() {
		return profile.getPerson();
	}

	public OwnProfile getProfile() {
		return profile;
	}

	public void initProfile() {
		emailVerified = false;
		profile = new OwnProfile();
		setPerson(new NewPerson());
	}

	public boolean isVerified() {
		return emailVerified;
	}

	public void removeEmail(NewPerson.Domain domain) {
		HashMap cmd = new HashMap();
		// A null value under the domain key is sent as the removal request.
		cmd.put(makeDomainKey(domain.domain), null);
		updateProfile(cmd);
	}

	public void setPerson(NewPerson person) {
		profile.setPerson(person);

	}

	public void setProfile(OwnProfile profile) {
		this.profile = profile;
	}

	public void setVerified(boolean isVerified) {
		this.emailVerified = isVerified;
	}

	public void unlinkAccount(final OwnProfile.AccountType accountType) {
		HashMap cmd = new HashMap();
		JSONArray json = new JSONArray();
		json.put("delete");
		json.put("me");
		json.put("please");
		cmd.put(accountType.token(), json);
		// The local person is unlinked before the request is sent, without waiting for a reply.
		IWI.profile.getProfile().getPerson().unlinkAccount(accountType);
		updateProfile(cmd);
	}

	public void updateBio(final String bio) {
		HashMap cmd = new HashMap();
		cmd.put("bio", bio);
		updateProfile(cmd);
	}

	public void updateFacebookToken(String token, F callback) {
		HashMap cmd = new HashMap();
		cmd.put("facebook_token", token);
		updateProfile(cmd, callback);
	}

	public void updateGender(String gender) {
		HashMap cmd = new HashMap();
		cmd.put("gender", gender);
		updateProfile(cmd);
	}

	public void updateLocation(final String location) {
		HashMap cmd = new HashMap();
		cmd.put("location", location);
		updateProfile(cmd);
	}

	public void updateTwitterLinkedinToken(String twitterLinkedinID, JSONObject json, F callback) {
		
		
		String access_token 		=  JSONUtil.getString("access_token", json); 
		String access_token_secret  =  JSONUtil.getString("access_token_secret", json);
		
		// Gives "access_token=A&access_token_secret=B" under the given ID key.
		String tokenStr = "access_token=" + access_token +
						  "&access_token_secret=" + access_token_secret;
		HashMap cmd = new HashMap();
		cmd.put(twitterLinkedinID, tokenStr);
		updateProfile(cmd, callback);
	}
	
	public void updateUsername(String username) {
		HashMap cmd = new HashMap();
		cmd.put("username", username);
		updateProfile(cmd);
	}

	public void usernameAvailable(String username) {
		HashMap cmd = new HashMap();
		cmd.put("username", username);
		// The request id joins the constant and the username with a space, such as
		// "web_username_available bob".
		cmd.put("request_id", USERNAME_AVAILABLE + " " + username);
		send(IWI_PROFILE, USERNAME_AVAILABLE, cmd);
	}

}
