package com.valdalia.iwi.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.valdalia.iwi.IWI;
import com.valdalia.iwi.util.IWILOG;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The Android Market In-app Billing service.
 */
public class BillingService extends Service implements ServiceConnection {
	private static BillingService instance = null;

	private final String TAG = "BillingService";

	/** The service connection to the remote MarketBillingService. */
	private IMarketBillingService mService;

	/**
	 * Set once Android Market reports that in-app billing is supported.
	 */
	public boolean isBillingSupported = false;

	/**
	 * The list of pending requests that are waiting for a connection to the
	 * MarketBillingService to be established.
	 */
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * Requests that were sent to Market, keyed by their request id.
	 */
	private HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	public BillingService() {
		// the first created service becomes the shared instance
		if (instance == null) {
			instance = this;
		}
	}

	public static BillingService getInstance() {
		if (instance == null) {
			// not started by Android: the object is used directly, on the app's context
			instance = new BillingService();
			instance.setContext(IWI.getInstance());
		}
		return instance;
	}

	/**
	 * The base class for all Market billing requests.
	 */
	abstract class BillingRequest {
		protected long mRequestId;
		private final int mStartId;

		/**
		 * @param startId
		 *            an identifier for the invocation instance of
		 *            {@link BillingService#onStart(Intent, int)}.
		 */
		public BillingRequest(int startId) {
			mStartId = startId;
		}

		/**
		 * @return the identifier for the call to {@link BillingService#onStart}
		 *         or -1 if this request was not issued in response to a call to
		 *         {@link BillingService#onStart}.
		 */
		public int getStartId() {
			return mStartId;
		}

		/**
		 * Run the request, starting the connection if necessary.
		 * 
		 * @return true if the request was successfully sent (or added to the
		 *         queue to be sent on connection)
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}

			if (bindToMarketBillingService()) {
				// Add a pending request to run when we connect.
				mPendingRequests.add(this);
				return true;
			}

			return false;
		}

		/**
		 * Try running the request directly if the service is already connected.
		 * 
		 * @return true if the request ran successfully; false if the service
		 *         needs to be started
		 */
		public boolean runIfConnected() {
			IWILOG.i(TAG, "runIfConnected: " + getClass().getSimpleName());
			if (mService != null) {
				// Run the request here.
				IWILOG.i(TAG, "already connected, running");
				try {
					mRequestId = run();
					IWILOG.i(TAG, "request id: " + mRequestId);

					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
				} catch (Exception e) {
					IWILOG.e(TAG, "run exception");
				}
				return true;
			}
			IWILOG.i(TAG, "not already connected, not running");
			return false;
		}

		/**
		 * Run the request, catching and handling any exceptions.
		 * 
		 * @return the request id from Market
		 */
		protected abstract long run();

		/**
		 * Called when a remote exception occurs while trying to execute the
		 * {@link #run()} method. The default implementation logs the exception
		 * and drops the service connection.
		 * 
		 * @param e
		 *            the exception
		 */
		protected void onRemoteException(RemoteException e) {
			IWILOG.w(TAG, "remote billing service crashed");
			e.printStackTrace();
			mService = null;
		}

		/**
		 * Called when the response code for this request is returned by
		 * MarketBillingService. The default implementation does nothing.
		 * 
		 * @param responseCode
		 *            the response code
		 */

		protected void responseCodeReceived(C.ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		protected void logResponseCode(String method, Bundle response) {
			if (response == null) {
				IWILOG.i(TAG, method + " response is null");
			} else {
				C.ResponseCode responseCode = C.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
				IWILOG.i(TAG, method + " received " + responseCode.toString());
			}
		}

		protected void onException(Exception e) {
			IWILOG.e(TAG, "run exception");
			e.printStackTrace();
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			IWILOG.i(TAG, "binding to Market billing service");
			// A service intent must name its package (implicit ones are refused from Android 5.0).
			boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					this, Context.BIND_AUTO_CREATE);

			if (bindResult) {
				return true;
			} else {
				IWILOG.e(TAG, "Could not bind to service.");
			}
		} catch (SecurityException e) {
			IWILOG.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		IWILOG.i(TAG, "Billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		IWILOG.w(TAG, "Billing service disconnected");
		mService = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * We don't support binding to this service, only starting the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, startId);
	}

	public void setContext(Context appContext) {
		attachBaseContext(appContext);
	}

	public void handleCommand(Intent intent, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			IWILOG.i(TAG, "handleCommand() action: " + action);
			if (C.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if (C.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				getPurchaseInformation(startId, new String[] { notifyId });
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				purchaseStateChanged(startId, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				long requestId = intent.getLongExtra("request_id", -1);
				int responseCodeIndex = intent.getIntExtra("response_code", C.ResponseCode.RESULT_ERROR.ordinal());
				C.ResponseCode responseCode = C.ResponseCode.valueOf(responseCodeIndex);

				checkResponseCode(requestId, responseCode);

				unbind();

				boolean result = stopSelfResult(startId);
				IWILOG.i(TAG, "stop self result was " + result);

			} // Consolidate iwi intent calls here
			else if (C.ACTION_CHECK_BILLING.equals(action)) {
				String itemType = intent.getStringExtra("ITEM_TYPE");
				checkBillingSupported(startId, itemType);
			} else if (C.ACTION_RESTORE_TRANSACTIONS.equals(action)) {
				restoreTransactions(startId);
			} else if (C.ACTION_REQUEST_PURCHASE.equals(action)) {
				String itemName = intent.getStringExtra("ITEM_NAME");
				String itemType = intent.getStringExtra("ITEM_TYPE");
				String developerPayload = new String();
				requestPurchase(startId, itemName, itemType, developerPayload);
			}
		}
	}

	/**
	 * Passes the response code to the sent request with the given id and
	 * forgets that request.
	 */
	private void checkResponseCode(long requestId, C.ResponseCode responseCode) {
		BillingRequest request = mSentRequests.get(requestId);
		if (request != null) {
			IWILOG.i(TAG, request.getClass().getSimpleName() + ": " + responseCode);
			request.responseCodeReceived(responseCode);
		}
		mSentRequests.remove(requestId);
	}

	/**
	 * Runs the queued requests once the service is connected.
	 */
	private void runPendingRequests() {
		IWILOG.i(TAG, "run pending requests");

		int maxStartId = -1;
		BillingRequest request;
		while ((request = mPendingRequests.peek()) != null) {

			if (request.runIfConnected()) {
				// Remove the request
				mPendingRequests.remove();

				// Track the max start id of the requests we run.
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				// The service crashed, so restart it.
				bindToMarketBillingService();
				return;
			}
		}

		// If we get here then there are no pending requests.
		if (maxStartId >= 0) {
			IWILOG.i(TAG, "stopping service, startId: " + maxStartId);
			unbind();
			boolean result = stopSelfResult(maxStartId);
			IWILOG.i(TAG, "stop self result was " + result);
		}
	}

	private void unbind() {
		IWILOG.i(TAG, "unbinding");
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// this might happen if the service crashed
		}
	}

	/**
	 * A BillingRequest that confirms that a purchase was delivered.
	 */
	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() {
			Bundle request;
			try {
				IWILOG.i(TAG, "confirm notifications run()");
				request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", mNotifyIds);
				Bundle response = mService.sendBillingRequest(request);
				logResponseCode("confirmNotifications", response);

				if (response == null) {
					return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}

				return response.getLong("REQUEST_ID", C.BILLING_RESPONSE_INVALID_REQUEST_ID);
			} catch (RemoteException e) {
				onRemoteException(e);
			} catch (Exception e) {
				onException(e);
			}

			return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * A BillingRequest that gets the purchase information of a purchase that
	 * was delivered to the device.
	 */
	class GetPurchaseInformation extends BillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() {
			Bundle request;
			try {
				IWILOG.i(TAG, "get purchase information run()");

				mNonce = BillingUtils.getInstance().generateNonce();
				request = makeRequestBundle("GET_PURCHASE_INFORMATION");
				request.putLong("NONCE", mNonce);
				request.putStringArray("NOTIFY_IDS", mNotifyIds);
				Bundle response = mService.sendBillingRequest(request);
				logResponseCode("getPurchaseInformation", response);

				if (response == null) {
					return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}

				return response.getLong("REQUEST_ID", C.BILLING_RESPONSE_INVALID_REQUEST_ID);
			} catch (RemoteException e) {
				onRemoteException(e);
			} catch (Exception e) {
				onException(e);
			}

			return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			BillingUtils.getInstance().removeNonce(mNonce);
		}

		@Override
		protected void onException(Exception e) {
			super.onException(e);
			BillingUtils.getInstance().removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(C.ResponseCode responseCode) {
			ResponseHandler.getInstance().responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	/**
	 * A BillingRequest that asks to buy a product.
	 */
	class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;
		public final String mProductType;

		public RequestPurchase(int startId, String itemId, String itemType, String developerPayload) {
			super(startId);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
			mProductType = itemType;
		}

		@Override
		protected long run() {
			Bundle request;
			try {
				IWILOG.i(TAG, "request purchase run()");
				request = makeRequestBundle("REQUEST_PURCHASE");
				request.putString("ITEM_ID", mProductId);
				request.putString("ITEM_TYPE", mProductType);

				if (mDeveloperPayload != null) {
					request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
				}

				Bundle response = mService.sendBillingRequest(request);
				PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
				if (pendingIntent == null) {
					IWILOG.e(TAG, "Error with requestPurchase");
					return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}

				Intent intent = new Intent();
				ResponseHandler.getInstance().buyPageIntentResponse(pendingIntent, intent);
				return response.getLong("REQUEST_ID", C.BILLING_RESPONSE_INVALID_REQUEST_ID);
			} catch (RemoteException e) {
				onRemoteException(e);
			} catch (Exception e) {
				onException(e);
			}

			return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
		}

		@Override
		protected void onException(Exception e) {
			super.onException(e);
		}

		@Override
		protected void responseCodeReceived(C.ResponseCode responseCode) {
			ResponseHandler.getInstance().responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	/**
	 * A BillingRequest that restores transactions.
	 */
	class RestoreTransactions extends BillingRequest {
		long mNonce;

		public RestoreTransactions(int startId) {
			super(startId);
		}

		@Override
		protected long run() {
			Bundle request;
			try {
				IWILOG.i(TAG, "restore transactions run()");

				mNonce = BillingUtils.getInstance().generateNonce();
				request = makeRequestBundle("RESTORE_TRANSACTIONS");
				request.putLong("NONCE", mNonce);
				Bundle response = mService.sendBillingRequest(request);
				logResponseCode("restoreTransactions", response);

				if (response == null) {
					return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}

				return response.getLong("REQUEST_ID", C.BILLING_RESPONSE_INVALID_REQUEST_ID);
			} catch (RemoteException e) {
				onRemoteException(e);
			} catch (Exception e) {
				onException(e);
			}

			return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			BillingUtils.getInstance().removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(C.ResponseCode responseCode) {
			ResponseHandler.getInstance().responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	class CheckBillingSupported extends BillingRequest {
		public String mProductType = null;

		public CheckBillingSupported(int startId, String itemType) {
			super(startId);
			mProductType = itemType;
		}

		@Override
		protected long run() {
			try {
				IWILOG.i(TAG, "check billing supported run()");
				Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
				if (mProductType != null) {
					request.putString("ITEM_TYPE", mProductType);
				}

				Bundle response = mService.sendBillingRequest(request);
				int responseCode = response.getInt("RESPONSE_CODE");
				IWILOG.i(TAG, "CheckBillingSupported response code: " + C.ResponseCode.valueOf(responseCode));
				if (responseCode == C.ResponseCode.RESULT_OK.ordinal()) {
					ResponseHandler.getInstance().checkBillingSupportedResponse(true, mProductType);
				}

			} catch (RemoteException e) {
				onRemoteException(e);
			} catch (Exception e) {
				onException(e);
			}

			return C.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Hands the signed purchase data to the response handler.
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 */

	private void purchaseStateChanged(int startId, String signedData, String signature) {
		ResponseHandler.getInstance().purchaseResponse(BillingService.this, signedData, signature);
	}

	/**
	 * Sends a confirmation message to Android Market that we received the
	 * purchaseState (in response to a purchaseState request).
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * @param notifyIds
	 *            a list of the purchaseState identifiers
	 * @return true if the request was sent or queued, false if the service
	 *         could not be bound.
	 */
	public boolean confirmNotifications(int startId, String[] notifyIds) {
		ConfirmNotifications request = new ConfirmNotifications(startId, notifyIds);
		return request.runRequest();
	}

	/**
	 * Sends a request to Android Market to get the information about a
	 * purchaseState.
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * @param notifyIds
	 *            the identifiers of the purchaseStates we are requesting
	 * @return true if the request was sent or queued, false if the service
	 *         could not be bound.
	 */
	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		GetPurchaseInformation request = new GetPurchaseInformation(startId, notifyIds);
		return request.runRequest();
	}

	/**
	 * Requests that the user's purchase state be restored. This method is used
	 * to restore purchase states that were previously sent to the device.
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * @return true if the request was sent or queued, false if the service
	 *         could not be bound.
	 */
	private boolean restoreTransactions(int startId) {
		RestoreTransactions request = new RestoreTransactions(startId);
		return request.runRequest();
	}

	/**
	 * Requests a purchase of the specified item with an (optional) developer
	 * payload.
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * @param itemId
	 *            the product identifier
	 * @param itemType
	 *            the product type
	 * @param developerPayload
	 *            the optional developer payload
	 * @return true if the request was sent or queued, false if the service
	 *         could not be bound.
	 */
	private boolean requestPurchase(int startId, String itemId, String itemType, String developerPayload) {
		RequestPurchase request = new RequestPurchase(startId, itemId, itemType, developerPayload);
		return request.runRequest();
	}

	/**
	 * Checks whether the current device supports in-app billing
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * 
	 * @return true if the request was sent or queued, false if the service
	 *         could not be bound.
	 */
	private boolean checkBillingSupported(int startId, String itemType) {
		CheckBillingSupported request = new CheckBillingSupported(startId, itemType);
		return request.runRequest();
	}

}
