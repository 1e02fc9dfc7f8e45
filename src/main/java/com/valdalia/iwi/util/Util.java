/*
 * Static helpers for an Android chat client: building and splitting conversation keys, normalizing
 * user ids, mapping protocol and presence enums to drawables and colors, reading nullable cursor
 * columns, and starting the app's screens through intents. Conversation keys have the form
 * uid#proto#buid, and getKey, getUidProtoBuid and its getters form the two halves of that round
 * trip. A buid ending in ';' marks a group, which getBuidFromGid produces and isGroup and
 * isGroupMember test. Class initialization reads the package info and opens the "UtilPrefs"
 * preferences from the application singleton, so that singleton must exist before any member is
 * touched. The device id is created lazily and persisted there.
 */
package com.valdalia.iwi.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.AdsCreateAccountActivity;
import com.valdalia.iwi.activities.FriendInfoActivity;
import com.valdalia.iwi.activities.GroupInfo;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.ReportBlockDeletePicker;
import com.valdalia.iwi.activities.VerificationActivity;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.views.AddBuddyView;
import com.valdalia.iwi.views.BuddyPickerView;
import com.valdalia.iwi.views.HistorySearchView;
import com.valdalia.iwi.views.RenameBuddyView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Util {
	private static final String TAG = "Util";

	/**
	 * One shared generator for all random ids and strings made here.
	 */
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Taken once at class load from the application singleton, so every helper that uses it works
	 * against the application context, not an activity.
	 */
	private static final Context context = IWI.getInstance();
	private static final PackageManager pm = context.getPackageManager();
	private static PackageInfo pi;
	static {
		// Fills pi before userAgent and appVersion are initialized further down, since static
		// initializers run in text order and both read pi.
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure pi stays null and the error is only logged.
			IWILOG.e(TAG, "we're pretty much screwed!");
		}
	}
	private static final SharedPreferences prefs = context.getSharedPreferences("UtilPrefs", Context.MODE_PRIVATE);
	/**
	 * Filled on first getDeviceId call, from prefs or freshly generated.
	 */
	private static String DEVICE_ID;

	/**
	 * Built once at class load, after pi is set by the static block above.
	 */
	public static final String userAgent = getUserAgent();

	/**
	 * Returns a new mutable map holding just the "uid" and "proto" entries.
	 */
	public static Map<String, Object> accountData(String accountUid, Proto proto) {
		HashMap<String, Object> output = new HashMap<String, Object>();
		output.put("uid", accountUid);
		output.put("proto", proto);
		return output;
	}

	/**
	 * Key of an account's own stream, e.g. uid "bob" gives "bob#" followed by the proto's string
	 * form.
	 */
	public static String getPhotoStreamKey(String uid, Proto proto) {
		return uid + "#" + proto;
	}

	/**
	 * Connecting a UDP channel only selects a route and sends no packet, so the local address
	 * reported afterwards is the interface the OS would use toward the probe host from
	 * preferences, port 80. The value is InetAddress.toString, which puts a '/' before the literal
	 * address. Any IOException yields null.
	 */
	public static String getLocalIp() {
		String ip = null;
		try {
			DatagramChannel d = DatagramChannel.open();
			d.configureBlocking(false);
			d.connect(new InetSocketAddress(IwiPreferences.getAddress(IwiPreferences.LOCAL_IP_PROBE, "8.8.8.8"), 80));
			ip = d.socket().getLocalAddress().toString();
			d.close();
		} catch (IOException e) {
		}
		return ip;
	}

	/**
	 * A non-null buid makes the key group-scoped: buid plus "#" plus the groups proto, ignoring
	 * uid and proto. A null buid falls back to the account key above.
	 */
	public static String getPhotoStreamKey(String uid, Proto proto, String buid) {
		if (buid == null)
			return getPhotoStreamKey(uid, proto);
		else
			return buid + "#" + Proto.PROTO_GROUPS;
	}

	/**
	 * Absolute path of the app's internal cache directory.
	 */
	public static String getCacheDir() {
		return IWI.getInstance().getApplicationContext().getCacheDir().getAbsolutePath();
	}

	/**
	 * Same key as the String overload, with proto converted by toString; a null proto throws.
	 */
	public static String getKey(String uid, Proto proto, String buid) {
		return getKey(uid, proto.toString(), buid);
	}

	/**
	 * Returns a new mutable list, so the caller may add or remove items, unlike the fixed-size
	 * view Arrays.asList gives.
	 */
	public static <T> ArrayList<T> asArrayList(T[] input) {
		return new ArrayList<T>(Arrays.asList(input));
	}

	/**
	 * Single-entry bundle, sized 1 for the one string it carries.
	 */
	public static Bundle bundlePair(String key, String o) {
		Bundle b = new Bundle(1);
		b.putString(key, o);
		return b;
	}

	/**
	 * Probes names ending in 0 to 9999 in the external storage root and returns the first that
	 * does not exist, without creating it. If all ten thousand exist, the result is null, so
	 * callers must check.
	 */
	public static Uri getTempUriForCrop() {
		for (int i = 0; i < 10000; i++) {
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/iwi_android_photo_crop" + i + ".jpg");
			if (!f.exists()) {
				return Uri.fromFile(f);
			}
		}

		return null;
	}

	/**
	 * Maps a protocol to its logo drawable. GTALK and GTALKC share one logo, as do FACEBOOK and
	 * NEWFACEBOOK. Any protocol not listed is logged and gets logo_unknown, so the result is never
	 * 0.
	 */
	public static int getProtocolResource(Proto protoProto) {
		int ret = 0;

		switch (protoProto) {
		case PROTO_AIM:
			ret = R.drawable.logo_aim;
			break;
		case PROTO_GTALK:
			ret = R.drawable.logo_xmpp;
			break;
		case PROTO_GTALKC:
			ret = R.drawable.logo_xmpp;
			break;
		case PROTO_HYVES:
			ret = R.drawable.logo_hyves;
			break;
		case PROTO_IWI:
			ret = R.drawable.logo_iwi;
			break;
		case PROTO_MSN:
			ret = R.drawable.logo_msn;
			break;
		case PROTO_MYSPACE:
			ret = R.drawable.logo_myspace;
			break;
		case PROTO_YAHOO:
			ret = R.drawable.logo_yahoo;
			break;
		case PROTO_VKONTAKTE:
			ret = R.drawable.logo_vkontakte;
			break;
		case PROTO_XMPP:
			ret = R.drawable.logo_jabber;
			break;
		case PROTO_FACEBOOK:
			ret = R.drawable.logo_facebook;
			break;
		case PROTO_SKYPE:
			ret = R.drawable.logo_skype;
			break;
		case PROTO_STEAM:
			ret = R.drawable.logo_steam;
			break;
		case PROTO_NEWFACEBOOK:
			ret = R.drawable.logo_facebook;
			break;
		default:
			IWILOG.e(TAG, "unimplemented case in getProtocolDrawable");
			ret = R.drawable.logo_unknown;
			break;
		}

		return ret;
	}
	/**
	 * Single-method wrapper used to run the newer storage call inside its own anonymous class.
	 */
	private interface ReturnsFile {
		File f();
	}
	/**
	 * From FROYO on, returns the Camera folder inside the public DCIM directory; older versions
	 * get DCIM/Camera under the external storage root. Neither branch creates the folder.
	 */
	private static File getExternalStoragePublicDirectoryCompat() {
		if (Constants.API_LEVEL >= Build.VERSION_CODES.FROYO) {
			return new ReturnsFile() {
				@SuppressLint("NewApi")
				@Override
				public File f() {
					return new File(Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
				}
			}.f();
		} else {
			return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		}
	}

	public static void showAddBuddy(Context context) {
		Intent i = new Intent(context, AddBuddyView.class);
		context.startActivity(i);
	}

	/**
	 * Name is "IMG_" plus the local time in yyyyMMdd_HHmmss. createTempFile then inserts generated
	 * digits before ".jpg", so two calls in the same second still get distinct files. mkdirs runs
	 * first so the Camera folder exists, and its result is not checked.
	 */
	public static File createImageFile() throws IOException {
		// Create an image filename
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		File albumF = getExternalStoragePublicDirectoryCompat();
		albumF.mkdirs();
		return File.createTempFile(imageFileName, ".jpg", albumF);
	}

	/**
	 * Keeps text before the first space, else before the first '@'; e.g. "Ann Lee" gives "Ann" and
	 * "ann@host" gives "ann". A separator at index 0 does not cut, and null or empty input is
	 * returned unchanged.
	 */
	public static String shortenName(String aName) {
		int indexOf;
		if (!TextUtils.isEmpty(aName)) {
			indexOf = aName.indexOf(' ');
			if (indexOf > 0) {
				aName = aName.substring(0, indexOf);
			} else {
				indexOf = aName.indexOf('@');
				if (indexOf > 0) {
					aName = aName.substring(0, indexOf);
				}
			}
		}
		return aName;
	}

	public static Bundle bundlePair(String key, boolean o) {
		Bundle b = new Bundle(1);
		b.putBoolean(key, o);
		return b;
	}

	/**
	 * Sends a plain-text share with subject and message from resources, always through a chooser
	 * titled from share_iwi.
	 */
	public static void launchShare(Context ctx) {
		Intent i = new Intent(Intent.ACTION_SEND);
		String subject = ctx.getString(R.string.share_subject);
		String message = ctx.getString(R.string.share_message);
		String activityTitle = ctx.getString(R.string.share_iwi);

		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, message);
		ctx.startActivity(Intent.createChooser(i, activityTitle));
	}

	/**
	 * Only for GTALK and XMPP, returns the tail from the first '/', slash included;
	 * "me@host/phone" gives "/phone". Other protocols, or no slash, give "".
	 */
	public static String getResource(String uid, Proto proto) {
		String ret = "";

		if (Proto.PROTO_GTALK == proto || Proto.PROTO_XMPP == proto) {
			int spot = uid.indexOf("/");
			if (-1 != spot) {
				ret = uid.substring(spot);
			}
		}

		return ret;
	}

	/**
	 * Counterpart of getResource: "me@host/phone" gives "me@host". Other protocols keep uid as is.
	 */
	public static String removeResource(String uid, Proto proto) {
		String ret = uid;

		if (Proto.PROTO_GTALK == proto || Proto.PROTO_XMPP == proto) {
			int spot = uid.indexOf("/");
			if (-1 != spot) {
				ret = uid.substring(0, spot);
			}
		}

		return ret;
	}

	/**
	 * Builds "uid#proto#buid"; a null buid becomes the text "null". None of the parts may contain
	 * '#', or splitting the key gives the wrong fields.
	 */
	public static String getKey(String uid, String proto, String buid) {
		return String.format("%s#%s#%s", uid, proto, buid);
	}

	/**
	 * Produces "iwiAndroidBeta/<versionName>; <release>; <codename>; <model>; <brand>;", the empty
	 * last argument leaving the trailing ';'.
	 */
	private static String getUserAgent() {
		return String.format("%s/%s; %s; %s; %s; %s;%s", "iwiAndroidBeta", pi.versionName, android.os.Build.VERSION.RELEASE,
				android.os.Build.VERSION.CODENAME, android.os.Build.MODEL, android.os.Build.BRAND, "");
	}

	public static int getVersionCode() {
		return pi.versionCode;
	}

	/**
	 * Reuses the id stored under "device_id", else makes a 32-char random one and commits it
	 * synchronously, so later launches read the same id.
	 */
	private static void setDeviceId() {
		if (prefs.contains("device_id")) {
			DEVICE_ID = prefs.getString("device_id", null);
		} else {
			DEVICE_ID = Util.getRandomSSID();
			prefs.edit().putString("device_id", DEVICE_ID).commit();
		}
	}

	/**
	 * Shakes v sideways a few times, to point at a field that needs filling.
	 */
	public static void shakeView(View v, Context ctx) {
		// Moves 8 density-independent pixels right, e.g. 16 px at density 2.0;
		// CycleInterpolator(4) swings back and forth four times within the 400 ms.
		TranslateAnimation shake = new TranslateAnimation(0, 8 * ctx.getResources().getDisplayMetrics().density, 0, 0);
		shake.setDuration(400);
		shake.setInterpolator(new CycleInterpolator(4));
		v.startAnimation(shake);
	}

	/**
	 * "hello" with len 3 gives "hel"; a string no longer than len comes back as is.
	 */
	public static String trimToLength(String str, int len) {
		if (str.length() > len)
			return str.substring(0, len);
		else
			return str;
	}

	/**
	 * True when the buid field of the key ends with ';', as getBuidFromGid makes. The key needs
	 * three '#'-separated fields and a non-empty buid, else indexing throws.
	 */
	public static boolean isGroup(String key) {
		String buid = getUidProtoBuid(key)[2];
		return (buid.charAt(buid.length() - 1) == ';');
	}

	private static final Pattern EMAIL_REGEX = Pattern.compile("[A-Za-z0-9_]+([-+.'][A-Za-z0-9_]+)*@[A-Za-z0-9_]+([-.][A-Za-z0-9_]+)*\\.[A-Za-z0-9_]+([-.][A-Za-z0-9_]+)*");

	/**
	 * Null or empty input returns false without running the pattern.
	 */
	public static boolean isEmailValid(String email) {
		boolean valid = false;
		if (!TextUtils.isEmpty(email)) {
			Matcher m = EMAIL_REGEX.matcher(email);
			valid = m.matches();
		}
		return valid;
	}

	/**
	 * Creates and displays the {@link VerificationActivity}
	 * 
	 * @param context
	 *            current context
	 */
	public static void showIwiRegistration(Context context) {
		// The screen started is VerificationActivity, whatever the log line says.
		IWILOG.i(TAG, "creating ads create account activity");
		Intent i = new Intent(context, VerificationActivity.class);
		context.startActivity(i);
	}

	/**
	 * Creates and displays the {@link AdsCreateAccountActivity}
	 * 
	 * @param context
	 *            current context
	 */
	public static void showAdsCreateAccount(Context context) {
		IWILOG.i(TAG, "creating ads create account activity");
		Intent i = new Intent(context, AdsCreateAccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Returns the name of the first account of type "com.google", or the generated device id when
	 * there is none or the API is older than ECLAIR.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static String getDeviceEmail() {
		if (Constants.API_LEVEL >= Build.VERSION_CODES.ECLAIR) {
			return new ReturnsString() {
				@Override
				public String getThatString() {
					AccountManager am = AccountManager.get(IWI.getInstance());
					Account[] accounts = am.getAccountsByType("com.google");
					if (accounts.length > 0) {
						return accounts[0].name;
					} else {
						return getDeviceId();
					}
				}
			}.getThatString();
		} else {
			return getDeviceId();
		}
	}

	public static String getDeviceId() {
		if (DEVICE_ID == null) {
			setDeviceId();
		}
		return DEVICE_ID;
	}

	/**
	 * Hide SoftKeyboard
	 * 
	 * @param context
	 *            current context
	 * @param token
	 *            window token
	 */
	public static void hideSoftKeyboard(Context context, IBinder token) {

		// Any NullPointerException from the lookup or the hide call is logged and swallowed.
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (NullPointerException npE) {
			IWILOG.e(TAG, "hideSoftKeyboard exception: " + npE);
		}
	}

	public static String getRString(int id) {
		return IWI.getInstance().getString(id);
	}

	/**
	 * formatSameDayTime shows only the SHORT time when time falls on the same day as currentTime,
	 * otherwise the MEDIUM date.
	 */
	public static CharSequence toTimeString(long time, long currentTime) {
		return DateUtils.formatSameDayTime(time, currentTime, DateFormat.MEDIUM, DateFormat.SHORT);
	}

	/**
	 * True only when ';' is present and not last: "g1;ann" gives true, "g1;" (a group buid itself)
	 * gives false.
	 */
	public static boolean isGroupMember(String buid) {
		int semi = buid.indexOf(';');
		return semi >= 0 && semi < (buid.length() - 1);
	}

	/**
	 * Parses the proto field of the key with Proto.fromString.
	 */
	public static Proto getProtoProto(String key) {
		String p = getUidProtoBuid(key)[1];
		return Proto.fromString(p);
	}

	public static String timeToISOString(long time) {
		// In UTC, marked 'Z' as ISO 8601 writes it.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// A fresh formatter each call means no SimpleDateFormat instance is shared across threads.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(new Date(time));
	}

	/**
	 * Asks for confirmation first. On yes, closes the active chat, deletes the buddy, sets
	 * RESULT_DELETED when finishWithResult is true, and finishes the activity either way.
	 * finishWithResult must not be null, since it is unboxed in the check.
	 */
	public static void deleteContact(final Activity activity, final Buddy buddy, final Boolean finishWithResult) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.confirm_buddy_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				IWI.im.closeActiveChat(buddy.getKey(), true);
				IWI.buddyList.deleteBuddy(buddy);
				if (finishWithResult) {
					activity.setResult(ReportBlockDeletePicker.RESULT_DELETED);
				}
				activity.finish();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Turns a group id into its buid by appending ';'; getGid reverses it.
	 */
	public static String getBuidFromGid(String gid) {
		return gid + ";";
	}

	public static void showFriendInfo(Context context, String key) {
		// A group opens its group info screen, anyone else the friend info screen.
		Intent intent = new Intent(context, Util.isGroup(key) ? GroupInfo.class : FriendInfoActivity.class);
		intent.putExtra("key", key);
		context.startActivity(intent);
	}

	/**
	 * Large status icons. MOBILE is not listed, so it reaches the default, is logged and shows
	 * iwi_offline.
	 */
	public static int getStatusResource(Prim prim) {
		int ret = 0;

		switch (prim) {
		case AVAILABLE:
			ret = R.drawable.status_available;
			break;
		case AWAY:
			ret = R.drawable.status_away;
			break;
		case BUSY:
			ret = R.drawable.status_busy;
			break;
		case INVISIBLE:
			ret = R.drawable.status_invisible;
			break;
		case OFFLINE:
			ret = R.drawable.status_offline;
			break;
		default:
			IWILOG.e(TAG, "unimplemented case in getStatusDrawable for prim: " + prim);
			ret = R.drawable.iwi_offline;
			break;
		}

		return ret;
	}

	public static void showHistory(Context context) {
		Intent intent = new Intent(context, HistorySearchView.class);
		context.startActivity(intent);
	}

	/**
	 * Shows the rename buddy view.
	 */
	public static void showRenameBuddyView(Context context, Buddy buddy) {
		Intent intent = new Intent(context, RenameBuddyView.class);
		intent.putExtra("uid", buddy.account_uid);
		intent.putExtra("proto", buddy.proto.toString());
		intent.putExtra("buid", buddy.buid);
		context.startActivity(intent);
	}

	/**
	 * Compares every window of pattern length, ignoring case, and bolds each match, overlapping
	 * ones included: "aaa" with "aa" bolds 0 to 2 and 1 to 3. A pattern longer than the text makes
	 * no span.
	 */
	public static Spannable highlightSpannable(String text, String patternStr) {
		SpannableString ss = new SpannableString(text);

		for (int i = 0; (i < text.length()) && ((i + (patternStr.length())) <= text.length()); i++) {
			String temp = text.subSequence(i, (i + patternStr.length())).toString();
			if (temp.equalsIgnoreCase(patternStr)) {
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), (i), (i + patternStr.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			}
		}

		return ss;
	}

	/**
	 * Splits the key into its three fields and opens the history screen filtered to that
	 * conversation.
	 */
	public static void showHistory(Context context, String key) {
		showHistory(context, getUid(key), getProto(key).toString(), getBuid(key));
	}

	private static void showHistory(Context context, String uid, String proto, String buddyUid) {
		Intent intent = new Intent(context, HistorySearchView.class).putExtra("uid", uid).putExtra("proto", proto).putExtra("buid", buddyUid);
		context.startActivity(intent);
	}

	/**
	 * The shortcut reopens Home with the chat key, and CLEAR_TOP drops any screens above an
	 * existing Home. The broadcast is sent only from the image callback, so it goes out after the
	 * avatar load ends, not when this method returns.
	 */
	public static void createShortcut(final Context context, Buddy b) {
		// Setup intent to open IWI when shortcut icon is clicked
		final Intent shortcutIntent = new Intent(context, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("chatKey", b.getKey())
				.putExtra("came_from_sender", "came_from_shortcut");

		final Intent outIntent = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent).putExtra(Intent.EXTRA_SHORTCUT_NAME, b.getDisplAlias())
				.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		// Load the buddy's avatar, then broadcast the shortcut with it as icon
		DisplayImageOptions o = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image).showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).cacheInMemory().cacheOnDisc().build();

		ImageLoader.getInstance().loadImage(b.getIconPath(), o, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A null bitmap, or a failed load, falls back to the default_image resource.
				if (loadedImage != null)
					outIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, loadedImage);
				else
					outIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(IWI.getInstance(), R.drawable.default_image));

				context.sendBroadcast(outIntent);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// The shortcut still goes out, with the default image.
				onLoadingComplete(imageUri, view, null);
			}
		});
	}

	/**
	 * Starts from the same value as AVAILABLE, so OFFLINE and any unlisted state keep that color.
	 */
	public static int getPrimColor(Prim prim) {
		int primColor = 0xFF7CBC00;

		switch (prim) {
		case AVAILABLE:
			primColor = 0xFF7CBC00;
			break;
		case BUSY:
			primColor = 0xFFCC3300;
			break;
		case AWAY:
			primColor = 0xFFFFC000;
			break;
		case MOBILE:
			primColor = 0xFF3A3A3B;
			break;
		case INVISIBLE:
			primColor = 0xFFC5C5C5;
			break;
		default:
			break;
		}
		return primColor;
	}

	public static Drawable getStatusDrawable(Prim prim) {
		return getDrawable(getStatusResource(prim));
	}

	/**
	 * Small protocol badge. GROUPS and IWI return 0 on purpose, and unlisted protocols log and
	 * also return 0, so callers must treat 0 as no icon.
	 */
	public static int getProtoIcon(Proto proto) {
		int ret = 0;

		switch (proto) {
		case PROTO_FACEBOOK:
			ret = R.drawable.proto_fb_cl;
			break;
		case PROTO_HYVES:
			ret = R.drawable.proto_hyves_cl;
			break;
		case PROTO_MYSPACE:
			ret = R.drawable.proto_myspace_cl;
			break;
		case PROTO_AIM:
			ret = R.drawable.proto_aol_cl;
			break;
		case PROTO_GTALK:
			ret = R.drawable.proto_gtalk_cl;
			break;
		case PROTO_XMPP:
			ret = R.drawable.proto_jabber_cl;
			break;
		case PROTO_MSN:
			ret = R.drawable.proto_msn_cl;
			break;
		case PROTO_YAHOO:
			ret = R.drawable.proto_yahoo_cl;
			break;
		case PROTO_ICQ:
			ret = R.drawable.proto_icq_cl;
			break;
		case PROTO_VKONTAKTE:
			ret = R.drawable.proto_vk_cl;
			break;
		case PROTO_STEAM:
			ret = R.drawable.proto_steam_cl;
			break;
		case PROTO_GTALKC:
			ret = R.drawable.proto_gtalk_cl;
			break;
		case PROTO_SKYPE:
			ret = R.drawable.proto_skype_cl;
			break;
		case PROTO_NEWFACEBOOK:
			ret = R.drawable.proto_fb_cl;
			break;
		case PROTO_GROUPS:
			// A group not a proto
			break;
		case PROTO_IWI:
			// no protocol icon
			break;
		default:
			IWILOG.e(TAG, "unimplemented case in getProtocolDrawable");
			break;
		}

		return ret;
	}

	/**
	 * Loads through the application's resources, so the drawable follows app-level configuration,
	 * not an activity's theme.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(int id) {
		return IWI.getInstance().getResources().getDrawable(id);
	}

	public static Drawable getPrimDrawable(Prim prim) {
		return getDrawable(getPrimResource(prim));
	}

	public static Drawable getPrimDrawable(Prim prim, Proto proto) {
		return getDrawable(getPrimResource(prim, proto));
	}

	/**
	 * Small status dots; INVISIBLE and any unlisted state, MOBILE included, look offline.
	 */
	public static int getPrimResource(Prim prim) {
		int ret = 0;
		switch (prim) {
		case OFFLINE:
		case INVISIBLE:
			ret = R.drawable.status_offline_sm;
			break;
		case AVAILABLE:
			ret = R.drawable.status_online_sm;
			break;
		case AWAY:
			ret = R.drawable.status_away_sm;
			break;
		case BUSY:
			ret = R.drawable.status_busy_sm;
			break;
		default:
			ret = R.drawable.status_offline_sm;
			break;
		}

		return ret;
	}

	/**
	 * Picks a protocol's icon set, then the state within it. In each inner switch, default shares
	 * the offline icon. MYSPACE has no MOBILE case, so MOBILE shows offline there, and a protocol
	 * not listed uses the jabber set.
	 */
	public static int getPrimResource(Prim prim, Proto proto) {
		int ret = 0;

		switch (proto) {
		case PROTO_XMPP:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.jabber_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.jabber_available;
				break;
			case AWAY:
				ret = R.drawable.jabber_away;
				break;
			case BUSY:
				ret = R.drawable.jabber_busy;
				break;
			case MOBILE:
				ret = R.drawable.jabber_mobile;
				break;
			}
			break;
		case PROTO_MSN:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.msn_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.msn_available;
				break;
			case AWAY:
				ret = R.drawable.msn_away;
				break;
			case BUSY:
				ret = R.drawable.msn_busy;
				break;
			case MOBILE:
				ret = R.drawable.msn_mobile;
				break;
			}
			break;
		case PROTO_GTALK:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.gtalk_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.gtalk_available;
				break;
			case AWAY:
				ret = R.drawable.gtalk_away;
				break;
			case BUSY:
				ret = R.drawable.gtalk_busy;
				break;
			case MOBILE:
				ret = R.drawable.gtalk_mobile;
				break;
			}
			break;
		case PROTO_GTALKC:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.gtalk_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.gtalk_available;
				break;
			case AWAY:
				ret = R.drawable.gtalk_away;
				break;
			case BUSY:
				ret = R.drawable.gtalk_busy;
				break;
			case MOBILE:
				ret = R.drawable.gtalk_mobile;
				break;
			}
			break;
		case PROTO_FACEBOOK:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.facebook_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.facebook_available;
				break;
			case AWAY:
				ret = R.drawable.facebook_away;
				break;
			case BUSY:
				ret = R.drawable.facebook_busy;
				break;
			case MOBILE:
				ret = R.drawable.facebook_mobile;
				break;
			}
			break;
		case PROTO_NEWFACEBOOK:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.facebook_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.facebook_available;
				break;
			case AWAY:
				ret = R.drawable.facebook_away;
				break;
			case BUSY:
				ret = R.drawable.facebook_busy;
				break;
			case MOBILE:
				ret = R.drawable.facebook_mobile;
				break;
			}
			break;
		case PROTO_MYSPACE:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.myspace_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.myspace_available;
				break;
			case AWAY:
				ret = R.drawable.myspace_away;
				break;
			case BUSY:
				ret = R.drawable.myspace_busy;
				break;
			}
			break;
		case PROTO_HYVES:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.hyves_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.hyves_available;
				break;
			case AWAY:
				ret = R.drawable.hyves_away;
				break;
			case BUSY:
				ret = R.drawable.hyves_busy;
				break;
			case MOBILE:
				ret = R.drawable.hyves_mobile;
				break;
			}
			break;
		case PROTO_AIM:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.aim_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.aim_available;
				break;
			case AWAY:
				ret = R.drawable.aim_away;
				break;
			case BUSY:
				ret = R.drawable.aim_busy;
				break;
			case MOBILE:
				ret = R.drawable.aim_mobile;
				break;
			}
			break;
		case PROTO_YAHOO:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.yahoo_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.yahoo_available;
				break;
			case AWAY:
				ret = R.drawable.yahoo_away;
				break;
			case BUSY:
				ret = R.drawable.yahoo_busy;
				break;
			case MOBILE:
				ret = R.drawable.yahoo_mobile;
				break;
			}
			break;
		case PROTO_VKONTAKTE:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.vkontakte_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.vkontakte_available;
				break;
			case AWAY:
				ret = R.drawable.vkontakte_away;
				break;
			case BUSY:
				ret = R.drawable.vkontakte_busy;
				break;
			case MOBILE:
				ret = R.drawable.vkontakte_mobile;
				break;
			}
			break;
		case PROTO_SKYPE:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.skype_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.skype_available;
				break;
			case AWAY:
				ret = R.drawable.skype_away;
				break;
			case BUSY:
				ret = R.drawable.skype_busy;
				break;
			case MOBILE:
				ret = R.drawable.skype_mobile;
				break;
			}
			break;
		default:
			switch (prim) {
			case OFFLINE:
			case INVISIBLE:
			default:
				ret = R.drawable.jabber_offline;
				break;
			case AVAILABLE:
				ret = R.drawable.jabber_available;
				break;
			case AWAY:
				ret = R.drawable.jabber_away;
				break;
			case BUSY:
				ret = R.drawable.jabber_busy;
				break;
			case MOBILE:
				ret = R.drawable.jabber_mobile;
				break;
			}
			break;
		}

		return ret;
	}

	/**
	 * Lowercases with the default locale, then trims.
	 */
	public static String normalizeBuid(String buid) {
		return buid.toLowerCase().trim();
	}

	/**
	 * After lowercasing and trimming, MSN and GTALK ids without '@' get a fixed mail domain
	 * appended. A YAHOO id containing its own domain is cut at the first '@', so "Bob@..." ends as
	 * "bob".
	 */
	public static String normalizeUid(String uid, Proto protoProto) {
		uid = uid.toLowerCase().trim();
		if (protoProto == Proto.PROTO_MSN && uid.indexOf("@") == (-1)) {
			uid += "@hotmail.com";
		} else if (protoProto == Proto.PROTO_GTALK && uid.indexOf("@") == (-1)) {
			uid += "@gmail.com";
		} else if (protoProto == Proto.PROTO_YAHOO && (uid.indexOf("@yahoo.com") != (-1))) {
			uid = uid.substring(0, uid.indexOf("@"));
		}

		return uid;
	}

	/**
	 * Prefixes every item with the separator and drops the first char: ',' with {"a","b"} builds
	 * ",a,b" and returns "a,b". An empty array gives "".
	 */
	public static String join(char seperator, String[] strings) {
		if (strings.length <= 0)
			return "";

		StringBuilder retStrings = new StringBuilder();

		for (String s : strings) {
			retStrings.append(seperator);
			retStrings.append(s);
		}

		return retStrings.toString().substring(1);
	}

	/**
	 * Initialized after userAgent but from the same pi, which the static block has already set.
	 */
	final public static String appVersion = getAppVersion();

	public static String getAppVersion() {
		return pi.versionName;
	}

	/**
	 * Text before the first '@', or the whole uid when there is none.
	 */
	public static String prettyUid(String uid) {
		int spot = uid.indexOf("@");
		if (-1 != spot) {
			return uid.substring(0, spot);
		}

		return uid;
	}

	public static void goHome(Context context) {
		goHome(context, null);
	}

	/**
	 * Goes back to Home and sets the fragment to suggested (if suggested is
	 * not null)
	 * 
	 * @param context
	 * @param suggested
	 */
	public static void goHome(Context context, String suggested) {
		Intent intent = new Intent(context, Home.class);
		// NEW_TASK lets a non-activity context start it; CLEAR_TOP returns to an existing Home
		// instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (suggested != null) {
			intent.putExtra("suggested_tab", suggested);
		}
		context.startActivity(intent);
	}

	public static void goToMarket(Context context) {
		// Store link for this app's own package, shown through a chooser.
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(Intent.createChooser(in, "Please choose a Market"));
	}

	public static void showToast(Context c, int text, int dur) {
		Toast.makeText(c, text, dur).show();
	}

	public static void startChat(Context context, String key) {
		startChat(context, key, null, null);
	}

	/**
	 * Both paths register the key as an active chat before starting Home, so Home can find it on
	 * arrival. With an action, restoreValues is ignored; without one, the bundle's extras are
	 * merged into the intent.
	 */
	public static void startChat(Context context, String key, String action, Bundle restoreValues) {
		Intent chatIntent = new Intent(context, Home.class).putExtra("chatKey", key).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (action != null) {
			chatIntent.setAction(action);
			IWI.im.addActiveChat(key, false);
			context.startActivity(chatIntent);
		} else {
			if (restoreValues != null) {
				chatIntent.putExtras(restoreValues);
			}

			IWI.im.addActiveChat(key, false);
			context.startActivity(chatIntent);
			chatIntent.setAction(Intent.ACTION_MAIN);
			chatIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
	}

	public static void showToast(Context c, String text, int dur) {
		Toast.makeText(c, text, dur).show();
	}

	public static String getUid(String key) {
		return getUidProtoBuid(key)[0];
	}

	public static String getProto(String key) {
		return getUidProtoBuid(key)[1];
	}

	public static String getGid(String buid) {
		return buid.split(";")[0];
	}

	public static String getBuid(String key) {
		return getUidProtoBuid(key)[2];
	}

	/**
	 * String.split drops trailing empty fields, so "a#b#" yields two items and reading index 2
	 * throws; a uid with '#' shifts every later field.
	 */
	public static String[] getUidProtoBuid(String key) {
		return key.split("#");
	}

	/**
	 * 32 chars from getRandomString; also the source of the stored device id.
	 */
	public static String getRandomSSID() {
		return getRandomString(32);
	}

	/**
	 * length is the number of chars returned. Each char is drawn uniformly from 62 symbols by
	 * SecureRandom, so 32 chars carry about 190 bits. Zero gives "", and a negative value throws.
	 */
	public static String getRandomString(int length) {
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		char[] a = new char[length];

		for (int i = 0; i < a.length; i++) {
			a[i] = alphabet.charAt(random.nextInt(alphabet.length()));
		}

		return new String(a);
	}

	public static JSONObject createIconUploadMessage(char[] c, ArrayList<com.valdalia.iwi.data.Account> al) {
		return new JSONObject();
	}

	/**
	 * Stored 1 gives TRUE, any other non-null integer FALSE; e.g. 2 gives FALSE. SQL NULL gives
	 * null, not FALSE.
	 */
	public static Boolean getOrNullBoolean(Cursor c, int col) {
		if (c.isNull(col)) {
			return null;
		}
		return (c.getInt(col) == 1) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
	 */
	public static Boolean getOrNullBoolean(Cursor c, String colName) {
		int col = c.getColumnIndexOrThrow(colName);
		return getOrNullBoolean(c, col);
	}

	public static Boolean getOrNullBooleanNoThrow(Cursor c, String colName) {
		int col = -1;
		if (col != -1) {
			return getOrNullBoolean(c, col);
		}
		return null;
	}

	/**
	 * Boxed, so a SQL NULL can be told apart from 0.0.
	 */
	public static Double getOrNullDouble(Cursor c, int col) {
		if (c.isNull(col)) {
			return null;
		}
		return c.getDouble(col);
	}

	/**
	 * Boxed, so a SQL NULL can be told apart from 0.
	 */
	public static Integer getOrNullInt(Cursor c, int col) {
		if (c.isNull(col)) {
			return null;
		}
		return c.getInt(col);
	}

	public static String getOrNullString(Cursor c, int col) {
		if (c.isNull(col)) {
			return null;
		}

		return c.getString(col);
	}

	/**
	 * Throws like the Boolean version when the column name is absent.
	 */
	public static String getOrNullString(Cursor c, String colName) {
		int col = c.getColumnIndexOrThrow(colName);
		return getOrNullString(c, col);
	}

	public static String getOrNullStringNoThrow(Cursor c, String colName) {
		int col = -1;
		if (col != -1) {
			return getOrNullString(c, col);
		}
		return null;
	}

	/**
	 * Titles the picker with the buddy's alias and passes the group's current members as a
	 * parcelable list under "current_members_extra".
	 */
	public static Intent makeBuddyPickerIntent(Context context, Buddy buddy) {
		Intent i = new Intent(context, BuddyPickerView.class);
		i.putExtra(BuddyPickerView.EXTRA_TITLE, buddy.getDisplAlias());
		i.putParcelableArrayListExtra("current_members_extra", Util.asArrayList(IWI.groupChatMembers.getGroupMembers(buddy.buid)));
		return i;
	}

	@SuppressWarnings("deprecation")
	public static void removeGlobalLayoutListener(ViewTreeObserver vto, final ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Before JELLY_BEAN only the older, misspelled method name exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			vto.removeGlobalOnLayoutListener(listener);
		} else {
			vto.removeOnGlobalLayoutListener(listener);
		}
	}

	/**
	 * Runs the runnable on the next layout pass only, then unregisters. The observer is fetched
	 * again from the view when removing, since the one captured at add time may no longer be
	 * alive. A null view does nothing.
	 */
	public static void runOnceOnGlobalLayout(final View view, final Runnable runnable) {
		if (view != null) {
			ViewTreeObserver vto = view.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					runnable.run();
					Util.removeGlobalLayoutListener(view.getViewTreeObserver(), this);
				}
			});
		}
	}

	public static void replaceListAdapterKeepScroll(ListView lv, ListAdapter la) {
		// getChildAt(0) is the first visible row; its top can be negative when it is partly
		// scrolled off, e.g. row 12 at -30 stays at -30 after the swap.
		int idx = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		// When no row is laid out there is no offset to restore, and the adapter is only set.
		// Otherwise the first visible row keeps its pixel offset from the top after the swap.
		if (v != null) {
			int top = v.getTop();
			lv.setAdapter(la);
			lv.setSelectionFromTop(idx, top);
		} else {
			lv.setAdapter(la);
		}
	}

	/**
	 * Single-method wrapper used by getDeviceEmail to run the account lookup inside its own
	 * anonymous class.
	 */
	private interface ReturnsString {
		public String getThatString();
	};
}
