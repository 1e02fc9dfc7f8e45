package com.valdalia.iwi.billing;

/**
 * Constants of the in-app billing exchange: the actions BillingService is started with and the
 * codes the store answers with.
 */
public class C {

	/** Intent actions the app starts BillingService with. */
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.valdalia.iwi.billing.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.valdalia.iwi.billing.GET_PURCHASE_INFORMATION";
	public static final String ACTION_CHECK_BILLING = "com.valdalia.iwi.billing.CHECK_BILLING";
	public static final String ACTION_RESTORE_TRANSACTIONS = "com.valdalia.iwi.billing.RESTORE_TRANSACTIONS";
	public static final String ACTION_REQUEST_PURCHASE = "com.valdalia.iwi.billing.REQUEST_PURCHASE";

	/** The request id a request gets when the store did not accept it. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * The response codes of the store, in the order of their numeric values (the ordinal is the
	 * code).
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * A code the store may add later, that this list does not name, counts as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The states of an order in the signed purchase data, in the order of their numeric values.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * A state this list does not name counts as CANCELED, so it is never taken for a purchase.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
