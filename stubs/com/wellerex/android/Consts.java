/*
 * Stand-in for the in-app billing client's constants: only the types PurchaseObserver names.
 */
package com.wellerex.android;

public final class Consts {
	/**
	 * Empty here, while the billing client's PurchaseState lists the purchase states.
	 */
	public enum PurchaseState {
	}

	public enum ResponseCode {
	}
}
