package com.valdalia.iwi.billing;

import android.content.Intent;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.managers.AdManager;
import com.valdalia.iwi.util.IWILOG;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {

	private static final String TAG = "BillingUtils";
	private static BillingUtils instance = null;

	public static class Purchase {
		public C.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		public String purchaseToken;

		public Purchase(C.PurchaseState pState, String nId, String pid, String oId, long pTime, String dPayLoad,
				String pToken) {
			purchaseState = pState;
			notificationId = nId;
			productId = pid;
			orderId = oId;
			purchaseTime = pTime;
			developerPayload = dPayLoad;
			purchaseToken = pToken;
		}

		public boolean isPurchased() {
			return purchaseState.equals(C.PurchaseState.PURCHASED);
		}
	}

	private final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A set of nonces we've sent to Android Market that we have not yet seen in
	 * a purchase state response.
	 */
	private HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static BillingUtils getInstance() {
		if (instance == null) {
			instance = new BillingUtils();
		}
		return instance;
	}

	public long generateNonce() {
		long nonce = RANDOM.nextLong();
		IWILOG.i(TAG, "Nonce generateD: " + nonce);
		sKnownNonces.add(nonce);
		return nonce;
	}

	public boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	public void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	/**
	 * Parses the given signed JSON string into the list of purchased items and
	 * confirms notifications of items that are not purchased.
	 * 
	 * @param signedData
	 *            the JSON string
	 * @param signature
	 *            the signature for the signed data
	 * @return the purchases, or null if the data could not be used
	 */
	public ArrayList<Purchase> processPurchase(String signedData, String signature) {

		ArrayList<Purchase> iWIPurchaseList = null;

		if (signedData == null) {
			IWILOG.e(TAG, "data is null");
			return null;
		}

		IWILOG.i(TAG, "signedData: " + signedData);

		JSONObject jObject;
		JSONArray jTransactionsArray = null;
		int numTransactions = 0;
		long nonce = 0L;
		try {
			jObject = new JSONObject(signedData);
			// The nonce has to match the one we know about. We created an nonce
			// for a
			// specific request and must get back the same nonce.
			nonce = jObject.optLong("nonce");
			jTransactionsArray = jObject.optJSONArray("orders");
			if (jTransactionsArray != null) {
				numTransactions = jTransactionsArray.length();
			}
		} catch (JSONException e) {
			return null;
		}

		// verify here
		if (!BillingUtils.getInstance().isNonceKnown(nonce)) {
			IWILOG.w(TAG, "Nonce not found: " + nonce);
			return null;
		}

		iWIPurchaseList = new ArrayList<Purchase>();
		for (int i = 0; i < numTransactions; i++) {
			try {
				JSONObject jElement = jTransactionsArray.getJSONObject(i);
				int responseCodeIndex = jElement.getInt("purchaseState");
				C.PurchaseState purchaseState = C.PurchaseState.valueOf(responseCodeIndex);
				String productId = jElement.getString("productId");
				long purchaseTime = jElement.getLong("purchaseTime");
				String orderId = jElement.optString("orderId", "");
				String notifyId = null;
				if (jElement.has("notificationId")) {
					notifyId = jElement.getString("notificationId");
				}
				String developerPayload = jElement.optString("developerPayload", null);

				if (purchaseState.equals(C.PurchaseState.PURCHASED)) {

					if (jElement.has("purchaseToken")) {
						String purchaseToken = jElement.getString("purchaseToken");
						AdManager.getInstance().storePurchaseToken(purchaseToken);
						Purchase newPurs = new Purchase(purchaseState, notifyId, productId, orderId, purchaseTime,
								developerPayload, purchaseToken);
						iWIPurchaseList.add(newPurs);
					}
				} else {
					IWILOG.w(TAG, "response code was NOT OK " + purchaseState);
					if (null != notifyId) {
						Intent localIntent = new Intent(C.ACTION_CONFIRM_NOTIFICATION);
						localIntent.setClass(IWI.getInstance(), BillingService.class);
						localIntent.putExtra("notification_id", new String[] { notifyId });
						IWI.getInstance().startService(localIntent);
					}
				}
			} catch (JSONException e) {
				IWILOG.e(TAG, e.toString());
				return null;
			}
		}

		getInstance().removeNonce(nonce);

		return iWIPurchaseList;
	}

}
