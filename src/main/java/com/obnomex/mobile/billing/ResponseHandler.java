/*
 * Keeps one static observer slot and forwards the billing results to it. Each forwarding method
 * takes the class lock and does nothing if no observer is registered. The exception is
 * purchaseResponse, which first writes the purchase to the database outside the lock.
 */
package com.obnomex.mobile.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands the billing results to the registered observer. Purchases are recorded in the
 * PurchaseDatabase even when no observer is registered.
 */
public class ResponseHandler {

    private static final String TAG = "billing";

    /**
     * Holds at most one observer; register replaces any earlier one.
     */
    private static PurchaseObserver purchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        purchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Clears the slot only for the same observer, so an old activity unregistering late cannot
        // remove a newer one.
        if (purchaseObserver == observer) {
            purchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (purchaseObserver != null) {
            purchaseObserver.onBillingSupported(supported);
        }
    }

    static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (purchaseObserver == null) {
            // Without an observer the checkout page never opens, although the request is already
            // waiting in sentRequests.
            Log.w(TAG, "No observer to open the checkout page");
            return;
        }
        purchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    /**
     * Records a validated purchase and tells the observer. Called on a worker thread.
     */
    static void purchaseResponse(Context context, GPlayConsts.PurchaseState purchaseState, String productId,
            String orderId, long purchaseTime, String developerPayload) {
        // A fresh database is opened for each purchase and closed in finally, even if the update
        // throws.
        PurchaseDatabase db = new PurchaseDatabase(context);
        int quantity;
        try {
            quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
        } finally {
            db.close();
        }
        // Only the observer read is locked, so the database write above does not hold the class
        // lock.
        synchronized (ResponseHandler.class) {
            if (purchaseObserver != null) {
                purchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
                        developerPayload);
            }
        }
    }

    /**
     * Overloads are chosen by the request's static type: RequestPurchase and RestoreTransactions
     * go to their own observer callbacks.
     */
    static synchronized void responseCodeReceived(Context context, BillingService.RequestPurchase request,
            GPlayConsts.ResponseCode responseCode) {
        if (purchaseObserver != null) {
            purchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(Context context, BillingService.RestoreTransactions request,
            GPlayConsts.ResponseCode responseCode) {
        if (purchaseObserver != null) {
            purchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
