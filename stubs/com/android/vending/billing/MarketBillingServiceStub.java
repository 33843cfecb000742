// Stand-in for the Play Store's in-app billing v2 service (bound with action
// "com.android.vending.billing.MarketBillingService.BIND"). It answers unpaid: a purchase ends as
// RESULT_USER_CANCELED. Only test code may set purchasesPaid, after which purchases come back PURCHASED.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class MarketBillingServiceStub extends Service {

    /** Test switch: when true, purchases are paid. Never set by the app. */
    public static boolean purchasesPaid = false;

    /** Signature sent with the signed data; the payments server stand-in checks the data itself. */
    public static final String SIGNATURE = "stub-signature";

    private static final String ACTION_CHECKOUT = "com.android.vending.billing.stub.CHECKOUT";
    private static final String EXTRA_REQUEST_ID = "request_id";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int PURCHASED = 0;

    private static long lastId = 0;

    /** Purchase requests whose checkout page was not opened yet, by request id. */
    private final Map<Long, Bundle> checkouts = new HashMap<Long, Bundle>();
    /** Paid orders not confirmed yet, by notification id. */
    private final Map<String, JsonObject> unconfirmedOrders = new HashMap<String, JsonObject>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        public Bundle sendBillingRequest(Bundle request) {
            return handleRequest(request);
        }
    };

    /** The checkout page: opening it ends the purchase. */
    private final BroadcastReceiver checkoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkout(intent.getLongExtra(EXTRA_REQUEST_ID, -1));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(checkoutReceiver, new IntentFilter(ACTION_CHECKOUT));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(checkoutReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized Bundle handleRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            // supported; nothing else to answer
        } else if ("REQUEST_PURCHASE".equals(method)) {
            long requestId = ++lastId;
            checkouts.put(requestId, request);
            Intent checkout = new Intent(ACTION_CHECKOUT).putExtra(EXTRA_REQUEST_ID, requestId);
            // This PURCHASE_INTENT is a broadcast to the service's own receiver, and sending it
            // settles the purchase at once with no screen, unlike the Play Store, whose pending
            // intent opens its checkout UI.
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(this, (int) requestId, checkout,
                    PendingIntent.FLAG_IMMUTABLE));
            response.putLong("REQUEST_ID", requestId);
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            response.putLong("REQUEST_ID", ++lastId);
            sendPurchaseInformation(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            response.putLong("REQUEST_ID", ++lastId);
            String[] notifyIds = request.getStringArray("NOTIFY_IDS");
            if (notifyIds != null) {
                for (String notifyId : notifyIds) {
                    unconfirmedOrders.remove(notifyId);
                }
            }
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            response.putLong("REQUEST_ID", -1);
        }
        return response;
    }

    private synchronized void checkout(long requestId) {
        Bundle request = checkouts.remove(requestId);
        if (request == null) {
            return;
        }
        String packageName = request.getString("PACKAGE_NAME");
        if (!purchasesPaid) {
            broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                    .putExtra("request_id", requestId).putExtra("response_code", RESULT_USER_CANCELED));
            return;
        }
        String notificationId = "stub-notification-" + requestId;
        JsonObject order = new JsonObject();
        order.addProperty("notificationId", notificationId);
        order.addProperty("orderId", "stub-order-" + requestId);
        order.addProperty("packageName", packageName);
        order.addProperty("productId", request.getString("ITEM_ID"));
        order.addProperty("purchaseTime", System.currentTimeMillis());
        order.addProperty("purchaseState", PURCHASED);
        order.addProperty("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
        unconfirmedOrders.put(notificationId, order);

        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", RESULT_OK));
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                .putExtra("notification_id", notificationId));
    }

    private void sendPurchaseInformation(long nonce, String[] notifyIds) {
        JsonArray orders = new JsonArray();
        String packageName = null;
        if (notifyIds != null) {
            for (String notifyId : notifyIds) {
                JsonObject order = unconfirmedOrders.get(notifyId);
                if (order != null) {
                    orders.add(order);
                    packageName = order.get("packageName").getAsString();
                }
            }
        }
        if (orders.size() == 0) {
            return;
        }
        JsonObject signedData = new JsonObject();
        signedData.addProperty("nonce", nonce);
        signedData.add("orders", orders);
        broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                .putExtra("inapp_signed_data", signedData.toString()).putExtra("inapp_signature", SIGNATURE));
    }

    /** Broadcasts after the current request has returned, as the store does. */
    private void broadcast(final Intent intent) {
        handler.post(new Runnable() {
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
