package com.valdalia.iwi.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.Popup;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.Compatibility;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Pair;
import com.valdalia.iwi.util.StringUtils;
import com.valdalia.iwi.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class IwiNotifications {
	private static final String TITLE = "Valdalia Messenger";
	private static final long ALERT_DELAY = 3000;
	private static final int ACTIVE_CALL_NOTIFICATION_ID = 6;
	private static final int ACCOUNT_DISCONNECTED_NOTIFICATION_ID = 2;
	private static final int BUDDY_REQUEST_NOTIFICATION_ID = 4;
	public static final int ACCOUNT_NOTIFICATION_ID = 1;
	private static final int NEW_MESSAGES_NOTIFICATION_ID = 3;
	private static final int GROUP_INVITATION_NOTIFICATION_ID = 5;
	private static final int FRIEND_SUGGESTION_NOTIFICATION_ID = 7;
	private static final int PURCHASE_INFO_NOTIFICATION_ID = 8;
	private static final long LONG_VIBRATION_DELAY = 1000;
	/**
	 * Each pattern gives times in ms as wait, vibrate, pause, vibrate. The single pattern vibrates
	 * once for 250 ms.
	 */
	private static final long[] DOUBLE_VIBRATE = { 0, 250, 200, 250 };
	private static final long[] SINGLE_VIBRATE = { 0, 250, 0, 0 };

	private static final String TAG = IwiNotifications.class.getSimpleName();

	private final NotificationManager notificationManager;
	private final Context context;
	/**
	 * These bitmaps are decoded once when the class loads, so IWI.getInstance() must already
	 * return the application by then.
	 */
	private static Bitmap defaultGroup = BitmapFactory.decodeResource(IWI.getInstance().getResources(), R.drawable.default_group_image);;
	private static Bitmap defaultPerson =BitmapFactory.decodeResource(IWI.getInstance().getResources(), R.drawable.default_image);

	/**
	 * This is static, so every instance and both alert paths share it. It holds
	 * SystemClock.elapsedRealtime values, so changes to the wall clock do not affect throttling.
	 */
	private static long lastAlertTime = 0;

	public IwiNotifications() {
		context = IWI.getInstance();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void cancelNotification(int id) {
		notificationManager.cancel(id);
	}

	private Notification createNotification(Intent intent, int requestCode,
			int iconId, String ticker, String title, String text, int flags,
			boolean playAlert, boolean showPopup) {
		// This changes the caller's intent in place, so every notification opens as a main
		// launcher entry.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The request code keeps PendingIntents with equal intents apart. With
		// FLAG_UPDATE_CURRENT, a later call with the same code replaces the extras of the earlier
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(iconId, ticker,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, text, pendingIntent);

		// Alert settings are cleared before anything is added back. With playAlert false the
		// result never vibrates, rings or lights, whatever the defaults are.
		notification.vibrate = null;
		notification.sound = null;
		notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= flags;

		if (playAlert) {
			setLED(notification);
			long curTime = SystemClock.elapsedRealtime();
			// Vibration and sound play only if at least ALERT_DELAY (3000 ms) has passed since the
			// last audible alert, and only when no popup is requested. The LED is still set. For
			// example, alerts at 10000 and 12000 ms elapsed give the second one light only.
			if (curTime - lastAlertTime >= ALERT_DELAY && !showPopup) {
				setVibrate(notification);
				setSound(notification);
				lastAlertTime = curTime;
			}
		}

		return notification;
	}

	public static boolean isScreenOff(Context ctx) {
        return !Compatibility.isScreenOn(ctx);
    }

	private void setLED(Notification notif) {
		setLED(notif, Color.BLUE);
	}

	private void setLED(Notification notif, int color) {
		if (IWI.iwiPreferences.getBool("led")) {
			notif.ledARGB = color;
			notif.ledOnMS = 500;
			notif.ledOffMS = 1000;
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
	}

	private void setSound(Notification notif) {
		if (IWI.iwiPreferences.getBool("sound")) {
			notif.sound = IWI.iwiPreferences.getRingtone();
		}
	}

	private void setVibrate(Notification notif) {
		if (IWI.iwiPreferences.getBool("vibrate")) {
			long curTime = SystemClock.elapsedRealtime();
			long activityDelay = curTime
					- IWI.userActivity.getLastActivityTime();
			// User activity within the last 1000 ms gets the double pulse, and anything older gets
			// the single one.
			if (activityDelay < LONG_VIBRATION_DELAY) {
				notif.vibrate = DOUBLE_VIBRATE;
			} else {
				notif.vibrate = SINGLE_VIBRATE;
			}
		}
	}

	/**
	 * A popup starts only when the caller has not shown one, the preference is on and the screen
	 * is off.
	 */
	private void showPopup(String text, boolean showPopup) {
		if (!showPopup && IWI.iwiPreferences.getBool("showPopup")) {
			// We only want to show something if the screen is off
			if (isScreenOff(context)) {
				Intent i = new Intent(context, Popup.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}

	}

	/**
	 * The foreground notification is refreshed first in every case. The ongoing account
	 * notification is cancelled when no account is online. Otherwise it is rebuilt but only posted
	 * if the status bar preference is on.
	 */
	private void updateAccountNotification(boolean playAlert, Account a) {
		IWI.getInstance().updateForegroundNotification();

		if (IWI.accounts.getOnlineAccounts().isEmpty()) {
			IWILOG.i(TAG, "no accounts online");
			cancelNotification(ACCOUNT_NOTIFICATION_ID);
		} else {
			Intent intent = new Intent(context, Home.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("suggested_tab", Home.CONTACTS_TAB);
			
			String online =IWI.accounts.getAccountsOnlineString();
			Notification notification = createNotification(
					intent,
					ACCOUNT_NOTIFICATION_ID,
					R.drawable.icn_notify_online,
					online,
					TITLE,
					online, 
					Notification.FLAG_ONGOING_EVENT, playAlert, false);

			if (IWI.iwiPreferences.getStatusBarPref()) {
				notificationManager.notify(ACCOUNT_NOTIFICATION_ID,
						notification);
			}
		}
	}

	private void updateDisconnectedNotification(Account a, String reason,
			boolean facebook) {
		// A null account clears the disconnected notification, which is how handleSignedOn uses
		// it.
		if (a == null) {
			cancelNotification(ACCOUNT_DISCONNECTED_NOTIFICATION_ID);
		} else {
			Intent intent = new Intent(context, Home.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
							"accountsKey", true);

			String text = IWI.accounts
					.getAccountsOfflineString();
			
			// For facebook, the text becomes the alias plus the reason, and the sign-in screen
			// opens at once. NEW_TASK is needed because the context is the application, not an
			// activity.
			if (facebook) {
				text = a.getAlias() + " -" + reason;
				
				 Intent intentg = new Intent(context, SigninActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
							"proto", "facebook");
				 	context.startActivity(intentg);
				
				
			}
			// This text wins over the facebook text when both apply.
			if("skypeauth".equals(reason)){
				
				text = "We have problems connecting Skype Servers. Please try again later or you can Try to feedback us";
				
			}

			Notification notification = createNotification(intent,
					ACCOUNT_DISCONNECTED_NOTIFICATION_ID, R.drawable.status_bar_icon_disconnected,
					text, TITLE, text, Notification.FLAG_AUTO_CANCEL, true, false);

			notificationManager.notify(ACCOUNT_DISCONNECTED_NOTIFICATION_ID,
					notification);
		}
	}

	public void clearAllNotifications() {
		notificationManager.cancelAll();
	}

	/**
	 * This is built without alerts so it can be posted repeatedly as the foreground notification
	 * without buzzing.
	 */
	public Notification getServiceNotification() {
		Intent intent = new Intent(context, Home.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		String online =IWI.accounts.getAccountsOnlineString();
		return createNotification(intent, ACCOUNT_NOTIFICATION_ID,
				R.drawable.icn_notify_online, online,
				TITLE, online,
				Notification.FLAG_ONGOING_EVENT, false, false);
	}

	public void handleDisconnect(Account account, String reason,
			boolean facebook) {
		updateAccountNotification(false, account);
		updateDisconnectedNotification(account, reason, facebook);
	}
	
	public void handlePurchaseResult(String Title, String Info){
		
		Intent notificationIntent = new Intent(context, Home.class)
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction(Intent.ACTION_MAIN)
		.addCategory(Intent.CATEGORY_LAUNCHER);
PendingIntent contentIntent = PendingIntent.getActivity(context,
		NEW_MESSAGES_NOTIFICATION_ID, notificationIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);
NotificationCompat.Builder b = new NotificationCompat.Builder(context);

b.setContentIntent(contentIntent).setAutoCancel(true)
		.setContentTitle(Title)
		.setContentInfo(Info)
		.setSmallIcon(R.drawable.icn_notify_message);
Notification notification = b.getNotification();
notification.vibrate = null;
notification.sound = null;
notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
notificationManager.notify(PURCHASE_INFO_NOTIFICATION_ID, notification);

		
	}

	public void handleSignOffAll() {
		// cancelAll removes every notification this app has posted, so the foreground notification
		// is posted again afterwards.
		clearAllNotifications();
		IWI.getInstance().updateForegroundNotification();
	}

	public void handleSignedOff(Account account) {
		updateAccountNotification(false, account);
	}

	public void handleSignedOn(Account account) {
		updateAccountNotification(false, account);
		updateDisconnectedNotification(null, null, false);
	}

	public void handleUnreadMessage(String ticker, boolean showPopup) {
		updateNewMessagesNotification(true, ticker, showPopup);
	}

	public void handleUnreadMessageRemoved(String ticker) {
		updateNewMessagesNotification(false, ticker, false);
	}

	public void hideActiveCallNotification() {
		cancelNotification(ACTIVE_CALL_NOTIFICATION_ID);
	}

	public void hideBuddyRequestNotification() {
		cancelNotification(BUDDY_REQUEST_NOTIFICATION_ID);
	}

	public void hideGroupInvitationNotification() {
		cancelNotification(GROUP_INVITATION_NOTIFICATION_ID);
	}

	/**
	 * Turning the status bar preference off hides only the account notification. Turning it on
	 * rebuilds it silently.
	 */
	public void prefChanged() {
		if (!IWI.iwiPreferences.getStatusBarPref()) {
			cancelNotification(ACCOUNT_NOTIFICATION_ID);
		} else {
			updateAccountNotification(false, null);
		}
	}

	public void showActiveCallNotification() {
		IWILOG.i(TAG, "showActiveCallNotification");
		Intent notificationIntent = new Intent(context, Home.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
						"audioCallKey", true);
		// The ticker and text are empty, so only the title and icon show.
		Notification notification = createNotification(notificationIntent,
				ACTIVE_CALL_NOTIFICATION_ID, R.drawable.sym_action_call, "",
				context.getString(R.string.voice_call_name), "",
				Notification.FLAG_ONGOING_EVENT, false, false);

		notificationManager.notify(ACTIVE_CALL_NOTIFICATION_ID, notification);
	}

	/**
	 * Buddy friend request notifications
	 * 
	 * @param alias
	 * @param proto
	 * @param buid
	 * @param account
	 */
	public void showBuddyRequestNotification(String alias, Proto proto,
			String buid, String account) {
		IWILOG.i(TAG, "showBuddyRequestNotification");
		Intent request = new Intent(context, Home.class).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("suggested_tab", Home.CONTACTS_TAB);

		String finalText;
		finalText = StringUtils.getString(R.string.buddy_request,
				new String[] { "[BUDDY]", "[BUDDY_ID]", "[NAME]" }, new String[] {
						account, buid, alias }, context);

		Notification notification = createNotification(request,
				BUDDY_REQUEST_NOTIFICATION_ID,
				R.drawable.icn_incoming_contact,
				finalText, context.getString(R.string.friend_request),
				finalText, Notification.FLAG_AUTO_CANCEL, true, false);

		notificationManager.notify(BUDDY_REQUEST_NOTIFICATION_ID, notification);
	}

	public void showGroupInvitationNotification(String alias, String account,
			String groupName) {
		IWILOG.i(TAG, "showGroupInvitationNotification");
		Intent i = new Intent(context, Home.class).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("suggested_tab", Home.CONTACTS_TAB);

		String text = context.getString(R.string.group_invitation_title);
		String finalText;
		finalText = StringUtils.getString(R.string.group_invitation,
				new String[] { "[BUDDY]", "[NAME]", "[GROUP_NAME]" }, new String[] {
						account, alias, groupName }, context);

		Notification notification = createNotification(i,
				GROUP_INVITATION_NOTIFICATION_ID,
				R.drawable.icn_incoming_contact, finalText, text, finalText,
				Notification.FLAG_AUTO_CANCEL, true, false);
		notificationManager
				.notify(GROUP_INVITATION_NOTIFICATION_ID, notification);
	}

	/**
	 * This runs from the image loader callback once the large icon is ready. last.second must be a
	 * Message.
	 */
	private void showNotification(Bitmap b,String text,String alias,boolean playAlert,boolean showPopup, String key, Pair last, String finalText ){
	
			try {
				Intent i = new Intent(context, Home.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("chatKey", key)
						.putExtra("came_from_sender", "came_from_notifications")
						.setAction(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, NEW_MESSAGES_NOTIFICATION_ID, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder b2=new NotificationCompat.Builder(context);
				Notification notification;
		
					
					b2.setContentIntent(contentIntent).setAutoCancel(true)
							.setContentTitle(alias)
							.setSmallIcon(R.drawable.icn_notify_message).setLargeIcon(b)
							.setContentText(text)
							.setTicker(((Message) last.second).toString())
							.setNumber(IWI.im.getNumberUnreadConversations());
					notification = b2.getNotification();
				
				notification.vibrate = null;
				notification.sound = null;
				notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;

				if (playAlert) {
					setLED(notification);
					long curTime = SystemClock.elapsedRealtime();
					// This throttle matches the one in createNotification and shares lastAlertTime
					// with it, so message and account alerts limit each other.
					if (curTime - lastAlertTime >= ALERT_DELAY && !showPopup) {
						setVibrate(notification);
						setSound(notification);
						lastAlertTime = curTime;
					}
				}

				
				
				notificationManager.notify(NEW_MESSAGES_NOTIFICATION_ID,
						notification);

				// The popup is considered only after the notification is posted.
				showPopup(finalText, showPopup);
				
				
			} catch (Exception e) {
				
			}
	}

	private void updateNewMessagesNotification(final boolean playAlert,
			String ticker, final boolean showPopup) {
		
		// last is null when nothing is unread, and then the notification is cancelled. Otherwise
		// first is the chat key and second is a Message.
		final Pair last = IWI.im.getLastUnreadMessage();

		if (last == null) {
			cancelNotification(NEW_MESSAGES_NOTIFICATION_ID);
		} else {
			// With notifications turned off in preferences, nothing is posted and any existing
			// notification stays as it is.
			if (IWI.iwiPreferences.getNotificationsPref()) {
			
				final String alias;
				final String key = (String) last.first;
				
				String jid = Util.getBuid(key);
				
				Buddy b = IWI.buddyList.getBuddy(key);
				
				
				final boolean isGroup = Util.isGroup(key);
				alias = (b == null) ? null : b.getDisplAlias();
					
				final String text, finalText;
				finalText = ticker;
				
				// Groups show the full Message.toString() and single chats show only the message
				// body.
				if (isGroup){
					text = ((Message) last.second).toString();
				}else{
					text = ((Message) last.second).getMessage();
				}
				
				// When the buddy is unknown, the id derived from the key stands in for the alias.
				final String shownAlias = (alias == null) ? jid : alias;
				
				DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image)
						.showImageForEmptyUri(R.drawable.default_image) // resource or drawable
						.showImageOnFail(R.drawable.default_image) // resource or drawable
						.cacheInMemory().cacheOnDisc().build();
				String uri=null;
			
				// The uri stays null for an unknown buddy. The options then give the default image
				// for an empty uri.
				if(b!=null){
						uri=b.getIconPath();
				}
				// Loading is asynchronous, so the notification is posted later from a callback.
				// This is why the values it uses are captured as final.
				ImageLoader.getInstance().
					loadImage(uri, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						Bitmap chooserbm  =  loadedImage;
						// A null bitmap falls back to the group or person default, depending on
						// the key.
						if(chooserbm == null) {
							if(isGroup) {
								chooserbm = defaultGroup;
							} else {
								chooserbm =defaultPerson;
							}
						}
						showNotification(chooserbm, text, shownAlias, playAlert, showPopup, key, last, finalText);
					}
					
					 @Override
					 public void onLoadingFailed(String imageUri, View view,FailReason failReason){
						showNotification(isGroup ? defaultGroup : defaultPerson, text, shownAlias, playAlert, showPopup, key, last, finalText);
					}
				});
			}
		}
	}
}
