package com.wellerex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Base class with methods to handle asynchronous MarketBillingService responses.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    /**
     * Constructor used by subclasses.
     * @param activity the caller {@link Activity}
     * @param handler a {@link Handler} to post observer messages.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        // The activity launches the buy page; the handler decides which thread receives purchase
        // state callbacks.
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Response to a request to check if MarketBillingService supports
     * requests on this device.
     *
     * @param supported true if the device/platform supports MarketBilling
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * Called when the purchase state of a product changes.
     *
     * The state for a product is one of
     * the values from {@link Consts.PurchaseState}.
     *
     * @param purchaseState the state of the in-app purchase request
     * @param productId a string identifying a product for the application
     * @param purchaseTime the time the product was purchased, in milliseconds
     * since the epoch (Jan 1, 1970)
     * @param developerPayload a payload specified when the purchase was requested.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload);

    /**
     * Response from MarketBillingService indicating the status of a purchase request.
     *
     * @param request an object representing the original purchase request.
     * @param result the result of the purchase request.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode result);

    /**
     * Response from MarketBillingService indicating the status of a restore
     * transactions request.
     *
     * @param request an object representing the original request.
     * @param result the result of the request.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode result);

    /**
     * Starts the buy page activity.
     *
     * @param intent a pending intent for the buy page.
     * @param intentToReceiveResult extra intent passed to the started sender.
     */
    void startBuyPageActivity(PendingIntent intent, Intent intentToReceiveResult) {
        try {
            // The flag mask, flag values and extra flags are all 0. A SendIntentException is only
            // logged, so the caller gets no signal that the buy page did not start.
            mActivity.startIntentSender(intent.getIntentSender(),
                    intentToReceiveResult, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "error starting activity", e);
        }
    }

    /**
     * Posts the purchase state change to the handler's thread.
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId,
            final long purchaseTime, final String developerPayload) {
        // Subclasses receive onPurchaseStateChange on the handler's thread, which may differ from
        // the caller's. The final parameters are captured by the Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
            }
        });
    }
}
