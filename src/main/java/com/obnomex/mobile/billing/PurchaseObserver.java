/*
 * Is the base class an activity extends to receive billing results; ResponseHandler calls its
 * package-private methods. Purchase state changes are posted to the given handler, while the other
 * callbacks run on whatever thread ResponseHandler was called on. The activity is kept so that it
 * can launch the store's checkout page.
 */
package com.obnomex.mobile.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing results for an activity. Purchase state changes are posted to the
 * activity's handler, so they run on the UI thread.
 */
public abstract class PurchaseObserver {

    private static final String TAG = "billing";

    /**
     * Used as the context for PendingIntent.send when the checkout page is opened.
     */
    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(GPlayConsts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            GPlayConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            GPlayConsts.ResponseCode responseCode);

    /**
     * Opens the store's checkout page for a purchase request.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // Sends with result code 0 and the fill-in intent; a canceled intent is only logged,
            // and no response code is reported.
            pendingIntent.send(activity, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "Could not open the checkout page", e);
        }
    }

    void postPurchaseStateChange(final GPlayConsts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // purchaseResponse calls this on a worker thread, so posting moves the callback to the
        // handler's thread.
        handler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
