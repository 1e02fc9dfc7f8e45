package com.valdalia.iwi.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.managers.AdManager;
import com.valdalia.iwi.util.IWILOG;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class contains the methods that handle the response to a request made to
 * Android Market.
 */
public class ResponseHandler {

	private final String TAG = "BillingResponseHandler";

	private static ResponseHandler instance = null;

	public static ResponseHandler getInstance() {
		if (instance == null) {
			instance = new ResponseHandler();
		}
		return instance;
	}

	public void checkBillingSupportedResponse(boolean isSupported, String type) {
		BillingService.getInstance().isBillingSupported = isSupported;
		IWILOG.i(TAG, "billing supported is " + isSupported);
		if (isSupported) {
			AdManager.getInstance().setup();
		}
	}

	public void purchaseResponse(Context ctx, String signedData, String signature) {
		ArrayList<BillingUtils.Purchase> VerifiedPurchaseList = BillingUtils.getInstance().processPurchase(signedData,
				signature);
		if (null != VerifiedPurchaseList && 0 != VerifiedPurchaseList.size()) {
			Iterator<BillingUtils.Purchase> pList = VerifiedPurchaseList.iterator();
			while (pList.hasNext()) {
				BillingUtils.Purchase aPurchase = pList.next();
				AdManager.getInstance().processOptoutPurchase(aPurchase, signedData, signature);
			}
		}
	}

	/**
	 * @param request
	 *            the RestoreTransactions request
	 * @param responseCode
	 *            the response code
	 * @see BillingService.RestoreTransactions
	 */
	public void responseCodeReceived(Context context, BillingService.RestoreTransactions request,
			C.ResponseCode responseCode) {

	}

	/**
	 * @param request
	 *            the GetPurchaseInformation request
	 * @param responseCode
	 *            the response code
	 * @see BillingService.GetPurchaseInformation
	 */
	public void responseCodeReceived(Context context, BillingService.GetPurchaseInformation request,
			C.ResponseCode responseCode) {

	}

	/**
	 * @param request
	 *            the RequestPurchase request
	 * @param responseCode
	 *            the response code
	 * @see BillingService.RequestPurchase
	 */
	public void responseCodeReceived(Context context, BillingService.RequestPurchase request,
			C.ResponseCode responseCode) {

	}

	public void buyPageIntentResponse(PendingIntent purchaseIntent, Intent intent) {
		try {
			Context appContext = IWI.getInstance();
			purchaseIntent.send(appContext, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			IWILOG.e(TAG, "startBuyPageActivity CanceledException");
		}
	}
}
