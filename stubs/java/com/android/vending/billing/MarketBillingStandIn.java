/*
 * STAND-IN for the Play store's in-app billing service, an outside service that can't be had
 * here. Written from the calls BillingService makes; it is not the store's code.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store where nothing has been bought. It answers:
 * <ul>
 * <li>CHECK_BILLING_SUPPORTED: RESPONSE_CODE 0 (OK).</li>
 * <li>REQUEST_PURCHASE: RESPONSE_CODE 1 (user canceled), no PURCHASE_INTENT: the buyer leaves the
 * buy page and nothing is bought. Only after a test's own call of approveNextPurchase(token) is
 * the next purchase paid: RESPONSE_CODE 0, a REQUEST_ID and a PURCHASE_INTENT that, when sent,
 * broadcasts "com.android.vending.billing.IN_APP_NOTIFY" (notification_id) to the app.</li>
 * <li>GET_PURCHASE_INFORMATION (NONCE, NOTIFY_IDS) and RESTORE_TRANSACTIONS (NONCE):
 * RESPONSE_CODE 0 and a REQUEST_ID, and it broadcasts to the app's package the purchase state it
 * has for the app: PURCHASE_STATE_CHANGED with inapp_signed_data {"nonce": NONCE, "orders": [...]}
 * (orders empty unless a purchase was approved) and inapp_signature.</li>
 * <li>CONFIRM_NOTIFICATIONS: RESPONSE_CODE 0 and a REQUEST_ID.</li>
 * <li>anything else: RESPONSE_CODE 5 (developer error).</li>
 * </ul>
 * A test makes it reachable the way BillingService binds it, e.g. with Robolectric:
 * shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND_ACTION),
 * new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn(app)).
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	public static final String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	public static final String IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

	/** The signature sent with the signed data; nothing is really signed here. */
	public static final String SIGNATURE = "stand-in-signature";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static final int PURCHASED = 0;

	private final Context context;

	private long lastRequestId = 0;

	/** Set only by approveNextPurchase: the purchase token of the next paid purchase. */
	private String approvedPurchaseToken = null;

	/** The orders of the app, one per paid purchase; empty in a store with nothing bought. */
	private final List<JSONObject> orders = new ArrayList<JSONObject>();

	public MarketBillingStandIn(Context context) {
		this.context = context;
	}

	/**
	 * For a test only: the next REQUEST_PURCHASE is paid, and its order carries purchaseToken.
	 */
	public synchronized void approveNextPurchase(String purchaseToken) {
		approvedPurchaseToken = purchaseToken;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			if (approvedPurchaseToken == null) {
				response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			} else {
				String notificationId = "notify-" + (orders.size() + 1);
				orders.add(order(request, notificationId, approvedPurchaseToken));
				approvedPurchaseToken = null;
				Intent notify = new Intent(IN_APP_NOTIFY).setPackage(context.getPackageName())
						.putExtra("notification_id", notificationId);
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putLong("REQUEST_ID", ++lastRequestId);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, orders.size(), notify,
						PendingIntent.FLAG_IMMUTABLE));
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
			String[] notifyIds = request.getStringArray("NOTIFY_IDS");
			JSONArray selected = new JSONArray();
			for (JSONObject order : orders) {
				if (notifyIds == null || Arrays.asList(notifyIds).contains(order.optString("notificationId"))) {
					selected.put(order);
				}
			}
			JSONObject signedData = new JSONObject();
			try {
				signedData.put("nonce", request.getLong("NONCE"));
				signedData.put("orders", selected);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			context.sendBroadcast(new Intent(PURCHASE_STATE_CHANGED).setPackage(context.getPackageName())
					.putExtra("inapp_signed_data", signedData.toString())
					.putExtra("inapp_signature", SIGNATURE));
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putLong("REQUEST_ID", ++lastRequestId);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putLong("REQUEST_ID", ++lastRequestId);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	private static JSONObject order(Bundle request, String notificationId, String purchaseToken) {
		JSONObject order = new JSONObject();
		try {
			order.put("notificationId", notificationId);
			order.put("orderId", "order-" + notificationId);
			order.put("packageName", request.getString("PACKAGE_NAME"));
			order.put("productId", request.getString("ITEM_ID"));
			order.put("purchaseTime", System.currentTimeMillis());
			order.put("purchaseState", PURCHASED);
			order.put("purchaseToken", purchaseToken);
			if (request.getString("DEVELOPER_PAYLOAD") != null) {
				order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return order;
	}
}
