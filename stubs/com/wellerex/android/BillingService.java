/*
 * Stand-in for the in-app billing client's service: only the request types PurchaseObserver names.
 */
package com.wellerex.android;

/**
 * Unlike the billing client's service, this class is no Service and sends no requests.
 */
public final class BillingService {
	public static final class RequestPurchase {
	}

	public static final class RestoreTransactions {
	}
}
