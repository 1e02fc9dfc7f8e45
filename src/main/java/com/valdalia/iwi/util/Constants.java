/*
 * Holds app-wide settings: server host names, ports, list names, file extensions, time units in
 * milliseconds, activity request codes, colors and sound URIs. Several values come from resources
 * or the IWI application instance. They are computed once, when the class is first loaded, so that
 * load must happen after IWI.getInstance() can return the app.
 */
package com.valdalia.iwi.util;

import android.net.Uri;
import android.os.Build;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;

public final class Constants {
	public static final String APP_TITLE = "Messenger Android";

	public static final String VERSION_PREFS = "IWIVersion";

	public static final boolean IS_STABLE = false;
	public static final boolean IS_AMAZON = false;
	public static final boolean SHOW_MNP = false;
	public static final String HOST = "messenger.example";
	public static final String SPEEDY_HOST = "www.messenger.example";
	public static final String REST_RPC_POST_URL = "https://messenger.example/iwi";
	public static final String SCHEME = "https";
	public static final int LIGHTY_PORT = 443;
	public static final int LIGHTY_NON_SECURE_PORT = 80;
	
	/**
	 * Speedy connections use one port on mobile data and another on Wi-Fi.
	 */
	public static final int SPEEDY_PORT_MOBILE = 5228;
	public static final int SPEEDY_PORT_WIFI = 443;

	public static final int SSID_LENGTH = 16;

	public static final String PENDING_LIST = "Pending";
	/**
	 * Resolved from string resources once, at class load, and never re-read while the process
	 * lives.
	 */
	public static final String BLOCKED_LIST = Util.getRString(R.string.blocked);
	public static final String DEFAULT_LIST = Util.getRString(R.string.default_list);
	public static final String GROUPS_LIST = Util.getRString(R.string.groups);
	public static final String MNP_LIST = Util.getRString(R.string.mnp);
	public static final String OFFLINE_LIST = Util.getRString(R.string.offline);
	public static final String IWI_LIST = Util.getRString(R.string.iwi_contacts);
	public static final String STARRED_LIST = Util.getRString(R.string.starred);
	public static final String STRANGERS_LIST = Util.getRString(R.string.strangers);

	public static final String DMP_EXTENSION = ".dmp";
	public static final String REST_RPC_MSG_EXTENSION = ".rest_rpc_msg";
	
	public static final int API_LEVEL = Build.VERSION.SDK_INT;
	
	/**
	 * Millisecond units; for example, 5 * MINUTES is 300,000.
	 */
	public static final long MINUTES = 60*1000;
	public static final long SECONDS = 1000;
	public static final long HOURS = 60*60*1000;
	
	public static final String IWI_CLASSES_PACKAGE = "com.valdalia.iwi";
	
	/**
	 * Each request code is distinct, so code comparing them can tell which request a result
	 * belongs to.
	 */
	public static final int ADD_CONTACT_SIGNIN_REQUEST = 0;
	public static final int DISCUSS_SIGNIN_REQUEST = 1;
	public static final int START_CHAT_SIGNIN_REQUEST = 2;
	public static final int PICK_MEMBERS_REQUEST = 10;
	public static final int PICK_RINGTONE_REQUEST = 20;
	public static final int PROTOCOLS_SIGNIN_REQUEST = 30;
	public static final int UPLOAD_FILE_REQUEST = 60;
	public static final int CAPTURE_IMAGE_REQUEST = 61;
	public static final int SELECT_IMAGE_REQUEST = 62;
	
	public static final int COLOR_LIGHT = IWI.getInstance().getResources().getColor(R.color.light);
	public static final int COLOR_NORMAL = IWI.getInstance().getResources().getColor(R.color.normal);
	public static final int COLOR_RED = IWI.getInstance().getResources().getColor(R.color.red);
	
	/**
	 * Joins the package name and the raw resource id into an android.resource URI string, which
	 * Uri.parse turns into the Uri constants below.
	 */
	public static final String IWI_CALL_OUT_STRING = "android.resource://" + IWI.getInstance().getPackageName() + "/" + R.raw.iwiringout;
	public static final String IWI_RINGTONE_STRING = "android.resource://" + IWI.getInstance().getPackageName() + "/" + R.raw.iwiringtone;
	
	public static final Uri IWI_CALL_OUT = Uri.parse(IWI_CALL_OUT_STRING);
	public static final Uri IWI_RINGTONE = Uri.parse(IWI_RINGTONE_STRING);
}
