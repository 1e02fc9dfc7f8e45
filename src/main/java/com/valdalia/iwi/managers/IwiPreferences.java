/*
 * Keeps the app's default shared preferences in step with the backend and caches the settings the
 * UI reads often. The constructor loads the synced booleans into fields and then registers for
 * change callbacks. A local change to a synced key is compared with its field and sent to the
 * backend only when it differs. An incoming preferences message writes the backend values into the
 * fields and the store; because each field is set before the store write, the callback sees no
 * difference and does not send the value back. Display settings are read lazily behind a -1 "not
 * loaded" marker, and are reset or reloaded when they change.
 */
package com.valdalia.iwi.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IwiPreferences extends BaseManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Cached values of the synced settings; onSharedPreferenceChanged compares each new stored
	 * value with its field, so only a real change reaches the backend.
	 */
	private boolean saveHistory;
	private boolean disableAds;
	private boolean iwiStatus;
	private boolean allowNonBuddies;
	private boolean showPrimitiveToNonContacts;
	private boolean allowNonIwiContacts;
	
	private boolean originalHistory;
	
	/**
	 * Lazily loaded display settings, where -1 means not read yet; once loaded, emoticons and
	 * statusBar hold 1 or 0.
	 */
	private int emoticons = -1;
	private int iconsBuddyPref = -1;
	private int statusBar = -1;
	/**
	 * Font size taken from an integer resource; any negative value makes getChatFontSize load it
	 * again.
	 */
	private		 float				chatFontSize      = -1;
	
	private static final String TAG = "IwiPreferences";
	
	/**
	 * Application context, used to apply the XML defaults and open the default preference store.
	 */
	private final Context context	   = IWI.getInstance();
	
	private final SharedPreferences sharedPreferences;
	
	public static final String BUDDY_ICONS					= "buddy_icons";
	public static final String EMOTICONS					= "emoticons";
	public static final String IWI_STATUS				= "iwiStatus";
	public static final String PROTO_VIEW_SHOWN				= "protosViewShown";
	public static final String SAVE_HISTORY                 = "saveHistory";	
	public static final String ALLOW_NON_BUDDIES            = "allowNonBuddies";
	private static final String SHOW_PRIMITIVE_TO_NON_CONTACTS = "showPrimitiveToNonContacts";
	private static final String ALLOW_NON_IWI_CONTACTS = "allowNonIwiContacts";
	public static final String SHOW_OFFLINE		 = "showOffline";
	public static final String SAVE_CREDENTIALS            = "saveCredentials";
	public static final String DISABLE_ADS       = "disableAds";	

	// Status bar
	public static final String STATUS_BAR                    = "statusBar";
	public static final String CHATS_LAST_ACTION             = "chatsLastAction";
	// Hidden preferences
	public static final String STEAMGUARD_USERNAME           = "steamguardUsername";
	public static final String PREF_SEEN_REGISTRATION        = "PREF_SEEN_REGISTRATION";
	/**
	 * Read through getNotificationsPref, which treats a missing value as false.
	 */
	private static final String NOTIFICATIONS    = "notifications";
	public static final String CHAT_FONT_SIZE     = "chatFontSize";
	public static final String CHAT_FONT_SIZE_XSMALL = "xsmall";
	public static final String CHAT_FONT_SIZE_SMALL  = "small";
	public static final String CHAT_FONT_SIZE_MEDIUM = "medium";
	public static final String CHAT_FONT_SIZE_LARGE  = "large";
	public static final String CHAT_FONT_SIZE_XLARGE = "xlarge";
	
	// Voice IM Helper prefs
    public static final String SHOW_VOICE_IM_HELP = "showVoiceImHelp";

    public static final String SOUND          = "sound";
    public static final String VIBRATE        = "vibrate";
    public static final String RINGTONE       = "ringtone";
    public static final String LED            = "led";
    public static final String AUTO_AWAY      = "auto_away";
    public static final String MOBILE_MUTE    = "mobile_mute";
    public static final String SHOW_POPUP     = "showPopup";
    public static final String NFC_PROFILES_TO_NOTIFY = "nfcProfilesToNotify";
	public static final String GATEWAY_URL    = "gatewayUrl";
	public static final String HTTP_BASE_URL  = "httpBaseUrl";
	public static final String LOCAL_IP_PROBE = "localIpProbe";

	/**
	 * The gateway address a setting names, or the given one that the code names when it is unset.
	 */
	public static String getAddress(String key, String fallback) {
		// Reads the default store directly, so it works without an IwiPreferences instance.
		return PreferenceManager.getDefaultSharedPreferences(IWI.getInstance()).getString(key, fallback);
	}

	public IwiPreferences()
	{
		super(TAG);

		// Applies the defaults from R.xml.preferences; with readAgain false this happens only
		// once, and it never overwrites values that are already stored, so the reads below pick up
		// those defaults.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		saveHistory = sharedPreferences.getBoolean(SAVE_HISTORY, true);
		disableAds = sharedPreferences.getBoolean(DISABLE_ADS, false);
		iwiStatus = sharedPreferences.getBoolean(IWI_STATUS, true);
		allowNonBuddies = sharedPreferences.getBoolean(ALLOW_NON_BUDDIES, true);
		showPrimitiveToNonContacts = sharedPreferences.getBoolean(SHOW_PRIMITIVE_TO_NON_CONTACTS, true);
		allowNonIwiContacts = sharedPreferences.getBoolean(ALLOW_NON_IWI_CONTACTS, true);
		// Registered after every field is loaded, so change callbacks compare against loaded
		// values.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	private void allowNonBuddies(boolean v) {
		sendSetPref(ALLOW_NON_BUDDIES, v);
	}
	
	private void allowNonIwiContacts(boolean v) {
		sendSetPref(ALLOW_NON_IWI_CONTACTS, v);
	}
	
	/**
	 * Only the switch to disabled acts here; turning ads back on does nothing in this method.
	 */
	private void disableAdsChanged(boolean disableAds)
	{
		if(disableAds)
		{
			IWILOG.i(TAG, "calling disable ads on admanager");
			AdManager.getInstance().setup();
		}
	}
	
	/**
	 * Builds [{username, protocol}, ...] for ONLINE accounts only; the array is empty when none
	 * are online.
	 */
	private JSONArray getAccounts() throws JSONException{
		JSONArray accounts = new JSONArray();
		Collection<Account> onlineAccounts = IWI.accounts.getAccounts(Account.State.ONLINE);
		for(Iterator<Account> it = onlineAccounts.iterator(); it.hasNext();){
			Account account = it.next(); 
			JSONObject accountObj = new JSONObject();
			accountObj.put("username", account.uid);
			accountObj.put("protocol", account.proto);
			accounts.put(accountObj);
		}
		return accounts;
	}
	
	/**
	 * Walks data.preferences and dispatches on each entry's "pref" name; names not listed are
	 * skipped.
	 */
	private void handleGet(JSONObject msg) {
		JSONObject data = JSONUtil.getJSONObject("data", msg);
		JSONArray prefs = JSONUtil.getJSONArray("preferences", data);
		
		List<JSONObject> prefList = JSONUtil.jsonArrayToList(prefs);
		
		for (JSONObject pref : prefList) {
			String name = JSONUtil.getString("pref", pref);
			
			if (name.equals("buddy_star")) {
				// ignored
				
			} else if (name.equals(ALLOW_NON_BUDDIES)) {
				// The field is set before setPref, so the change callback finds the stored value
				// equal to the field and does not send it back to the backend.
				allowNonBuddies = pref.optBoolean("value");
				setPref(ALLOW_NON_BUDDIES, allowNonBuddies);
				
			} else if (name.equals(ALLOW_NON_IWI_CONTACTS)) {
				allowNonIwiContacts = pref.optBoolean("value");
				setPref(ALLOW_NON_IWI_CONTACTS, allowNonIwiContacts);
				
			} else if (name.equals(SHOW_PRIMITIVE_TO_NON_CONTACTS)) {
				showPrimitiveToNonContacts = pref.optBoolean("value");
				setPref(SHOW_PRIMITIVE_TO_NON_CONTACTS, showPrimitiveToNonContacts);
				
			} else if (name.equals("currentPrim")){
				// A null from Prim.fromString means the value was not recognised, and the entry is
				// skipped.
				Prim value = Prim.fromString(JSONUtil.getString("value", pref));
				if(value == null) continue;
				IWI.status.handleCurrentPrim(value);
				
			} else if (name.equals("currentStatus")){
				String value = JSONUtil.getString("value", pref);
				if(value == null) continue;
				IWI.status.handleCurrentStatus(value);
				
			} else if (name.equals(IWI_STATUS)) {
				iwiStatus = pref.optBoolean("value");
				setPref(IWI_STATUS, iwiStatus);
				
			} else if (name.equals(AUTO_AWAY)) {
				boolean autoAway = pref.optBoolean("value");
				// Passed to the status manager through its backend path and not stored here, so no
				// change callback fires.
				IWI.status.setAutoAwayBackend(autoAway);
				
			} else if (name.equals("savedStatuses")) {
				// ignored
			} else if (name.equals(SAVE_HISTORY)) {
				// once history is enabled locally, the backend value cannot turn it off
				boolean val = true;
				// History only ever turns on here: local true with backend false stays true, and
				// local false with backend true becomes true.
				if(saveHistory){
					val = true;
				}else {
					val = pref.optBoolean("value");
					if(!val) val = false;
				}
				saveHistory = val;

				setPref(SAVE_HISTORY, saveHistory);
				// The history command is sent for every saveHistory entry that arrives, even when
				// the value did not change.
				sendConvHist(saveHistory);
			} 
		}
	}
	
	private void saveHistoryChanged(boolean enable)
	{
		// A local change sends both the preference and the matching history command.
		sendSetPref(SAVE_HISTORY, enable);
		sendConvHist(enable);
	}
	

	/**
	 * Unlike sendSetPref, this sends even when the accounts array is empty.
	 */
	private void sendConvHist(Boolean enable) {
		HashMap<String, Object> cmd = new HashMap<String, Object>();
		try{
			cmd.put("accounts", getAccounts());
			String method="";
			if(enable){//allow history
				method = "allowHistory";
			}else{  //block history
				method = "blockHistory";
			}
			send("convhistory", method, cmd);
		}catch(JSONException e){
			IWILOG.e(TAG, e.toString());
		}		
	}
	
	/**
	 * Sends a one-entry preferences array of kind "impref" for all online accounts; with no
	 * account online it logs and returns, so nothing is sent.
	 */
	private void sendSetPref(String name, boolean value) 
	{
		HashMap<String, Object> json = new HashMap<String, Object>();
		try {
			JSONArray accounts = getAccounts();
			if(accounts.length() == 0){
				IWILOG.w(TAG, "Not sending prefs because no accounts online");
				return;
			}
			json.put("accounts", accounts);
			JSONObject jpref = new JSONObject();
			jpref.put("kind", "impref");
			jpref.put("pref", name);
			jpref.put("value", value);
			JSONArray jprefs = new JSONArray();
			jprefs.put(jpref);
			json.put("preferences", jprefs);
			sendPhp("preferences", "set", "user/setPreferences", json);
		} catch (JSONException e) {
			IWILOG.e(TAG, e.toString());
		}
	}
	
	private void showPrimitiveToNonContacts(boolean val) {
		sendSetPref(SHOW_PRIMITIVE_TO_NON_CONTACTS, val);
	}
	
	private void toggleIwiStatus(boolean iwiStatus) {
		sendSetPref(IWI_STATUS, iwiStatus);
	}
	
	/**
	 * Maps the stored name to an integer resource; a missing or unknown name falls back to
	 * medium/normal. For example, "large" gives the value of R.integer.large.
	 */
	private void updateChatFontSize()
	{
		String size = sharedPreferences.getString(CHAT_FONT_SIZE, CHAT_FONT_SIZE_MEDIUM);
		int sizeInt;
		if (size.equals(CHAT_FONT_SIZE_XSMALL))
			sizeInt = R.integer.xsmall;
		else if (size.equals(CHAT_FONT_SIZE_SMALL))
			sizeInt = R.integer.small;
		else if (size.equals(CHAT_FONT_SIZE_MEDIUM))
			sizeInt = R.integer.normal;
		else if (size.equals(CHAT_FONT_SIZE_LARGE))
			sizeInt = R.integer.large;
		else if (size.equals(CHAT_FONT_SIZE_XLARGE))
			sizeInt = R.integer.xlarge;
		else sizeInt = R.integer.normal;

		chatFontSize = IWI.getInstance().getResources().getInteger(sizeInt);
	}
	
	private void updateEmoticonsPref()
	{
		emoticons = sharedPreferences.getBoolean(EMOTICONS, true) ? 1 : 0;
	}
	
	/**
	 * A stored true caches 1; a stored false leaves -1, so the store is read again on the next
	 * call, and the result is false in that case.
	 */
	public	boolean getBuddyIconsPref()
	{
		if(iconsBuddyPref == -1)
			iconsBuddyPref = sharedPreferences.getBoolean(BUDDY_ICONS, true) ? 1 : -1;

		return iconsBuddyPref == 1;
	}
	
	public float getChatFontSize()
	{
		if (chatFontSize < 0)
			updateChatFontSize();

		return chatFontSize;
	}
	
	public boolean getEmoticonsPref()
	{
		if (emoticons == -1)
			updateEmoticonsPref();
		return	emoticons >= 1;
	}
	
	/**
	 * Returns false when the key is absent.
	 */
	public boolean getBool(String pref) {
		return sharedPreferences.getBoolean(pref, false);
	}

	
	public boolean getBool(String pref, boolean defaultValue) {
		return sharedPreferences.getBoolean(pref, defaultValue);
	}

	public int getInt(String pref)
	{
		return sharedPreferences.getInt(pref, 0);
	}
	
	public int getInt(String pref, int defaultV)
	{
		return sharedPreferences.getInt(pref, defaultV);
	}
	
	public boolean getNotificationsPref() {
		return getBool(NOTIFICATIONS);
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public String getPref(String pref) 
	{
		return sharedPreferences.getString(pref, null);
	}
	
	public String getPref(String pref, String defs) 
	{
		return sharedPreferences.getString(pref, defs);
	}
	
	public Uri getRingtone()
	{
		String toneUri;
		// Uses the app's ringtone constant when nothing is stored.
		toneUri = sharedPreferences.getString(RINGTONE, Constants.IWI_RINGTONE_STRING);
		return Uri.parse(toneUri);
	}
	
	/**
	 * Returns the cached value, which already includes the merge done in handleGet.
	 */
	public boolean getSaveHistory() {
		return	saveHistory;
	}
	
	public boolean getShowMnpTab() {
		return getBool("showMnpTab", true);
	}
	
	public boolean getStatusBarPref()
	{
		if (statusBar == -1)
			statusBar = sharedPreferences.getBoolean(STATUS_BAR, true) ? 1 : 0;
		return statusBar == 1;
	}
	
	/**
	 * Every message passed in is treated as a preferences reply.
	 */
	public void handleMessage(JSONObject msg) {
		handleGet(msg);
	}

	public boolean hasPref(String pref) {
		return sharedPreferences.contains(pref);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(DISABLE_ADS)) {
			boolean isDisabled = prefs.getBoolean(key, false);
			if (isDisabled != disableAds) {
				disableAds = isDisabled;
				disableAdsChanged(isDisabled);
			}
		}
		else if (key.equals(SAVE_HISTORY)) {
			boolean newSaveHistory = prefs.getBoolean(key, true);
			if (newSaveHistory != saveHistory) {
				saveHistory = newSaveHistory;

				saveHistoryChanged(saveHistory);
			}
		}
		else if (key.equals(IWI_STATUS)) {
			boolean newIwiStatus = prefs.getBoolean(key, true);
			if (newIwiStatus != iwiStatus) {
				iwiStatus = newIwiStatus;
				toggleIwiStatus(newIwiStatus);
			}
		} else if (key.equals(AUTO_AWAY)) {
			// Auto-away is always forwarded, with no comparison against a cached value.
			boolean autoAway = prefs.getBoolean(key, true);
			IWI.status.setAutoAway(autoAway);
		} else if (key.equals(ALLOW_NON_BUDDIES)) {
			boolean v = prefs.getBoolean(key, true);
			if (v != allowNonBuddies) {
				allowNonBuddies = v;
				allowNonBuddies(v);
			}
		} else if (key.equals(ALLOW_NON_IWI_CONTACTS)) {
			boolean v = prefs.getBoolean(key, true);
			if (v != allowNonIwiContacts) {
				allowNonIwiContacts = v;
				allowNonIwiContacts(v);
			}
		} else if (key.equals(SHOW_PRIMITIVE_TO_NON_CONTACTS)) {
			boolean v = prefs.getBoolean(key, true);
			if (v != showPrimitiveToNonContacts) {
				showPrimitiveToNonContacts = v;
				showPrimitiveToNonContacts(v);
			}
		} else if (key.equals(CHAT_FONT_SIZE)) {
			updateChatFontSize();
			IWI.im.invalidateConversations();

		} else if (key.equalsIgnoreCase(EMOTICONS)) {
			updateEmoticonsPref();
			IWI.im.invalidateConversations();
		} else if (key.equalsIgnoreCase(BUDDY_ICONS)){
			// Resetting to -1 makes the next getBuddyIconsPref read the store again.
			iconsBuddyPref = -1;
			IWI.im.invalidateConversations();
		}  else if (key.equalsIgnoreCase(STATUS_BAR)) {

			// reset the cached value and show/hide the status bar notification
			statusBar = -1;
			IWI.iwiNotifications.prefChanged();

			IWI.getInstance().updateForegroundNotification();
			
		} else {
			// Any other key is only logged.
			IWILOG.i(TAG, "Unhandled prefs change for key: " + key);
		}
	}

	
	public void removePref(String pref) {
		// commit writes synchronously and then triggers onSharedPreferenceChanged.
		sharedPreferences.edit().remove(pref).commit();
	}
	
	public void setPref(String pref, int val)
	{
		sharedPreferences.edit().putInt(pref, val).commit();
	}
	
	public void setPref(String pref, String val) {
		sharedPreferences.edit().putString(pref, val).commit();
	}
	
	/**
	 * Writing a synced key here also triggers onSharedPreferenceChanged for that key.
	 */
	public void setPref(String pref, boolean val) {
		sharedPreferences.edit().putBoolean(pref, val).commit();
	}
}
