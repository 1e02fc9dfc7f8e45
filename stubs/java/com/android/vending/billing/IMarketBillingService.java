/*
 * STAND-IN for the Play store's in-app billing service, an outside service that can't be had
 * here. Written from the calls BillingService makes; it is not the store's code.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface BillingService binds to with the action
 * "com.android.vending.billing.MarketBillingService.BIND". Every request is one Bundle
 * (BILLING_REQUEST names it) and every answer is one Bundle (RESPONSE_CODE, REQUEST_ID, ...).
 */
public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * The store side. The store runs in this process here, so the binder handed to
	 * onServiceConnected is the Stub itself and asInterface gives it back through
	 * queryLocalInterface; no other binder can carry the calls.
	 */
	abstract class Stub extends Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
