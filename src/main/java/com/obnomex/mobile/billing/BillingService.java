/*
 * Sends in-app billing v2 requests to the store's bound billing service and handles the store
 * broadcasts that arrive as start commands. Each request is a BillingRequest: runRequest sends it
 * at once when connected, or binds and queues it until onServiceConnected drains the queue, or
 * reports it unavailable. Requests whose answer comes later as a RESPONSE_CODE broadcast wait in
 * the static sentRequests map under the store's request id. Purchase reports are validated on a
 * worker thread, and the confirmation then goes back through the main-looper handler. A request
 * built with a start id stops the service for that id once it finishes.
 */
package com.obnomex.mobile.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.mobile.billing.model.GameBillingData;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Talks to the store's billing service (in-app billing v2). Purchases the store reports are
 * validated by the payments server (getPaymentsUrl) before the observer hears of them.
 * An activity creates one with setContext to send requests; the system starts one for each
 * store broadcast that the BillingReceiver forwards.
 */
public abstract class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "billing";

    /**
     * Supplies the nonces for GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS requests.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Requests waiting for their RESPONSE_CODE, by request id. Static because the response is
     * handled by the instance the system starts, not by the one that sent the request.
     */
    private static final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Stays null until onServiceConnected; non-null means a request can be sent directly instead
     * of being queued.
     */
    private IMarketBillingService marketService;
    /**
     * Kept separately from marketService because binding is asynchronous: bound can be true while
     * marketService is still null, and then requests are queued.
     */
    private boolean bound;
    /**
     * Requests made after binding started but before the connection arrived; drained in FIFO order
     * by onServiceConnected.
     */
    private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Brings the worker thread's result back to the main thread, where onServiceConnected also
     * runs and touches pendingRequests and marketService.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @return URL of the server that validates the store's signed purchase data
     */
    public abstract String getPaymentsUrl();

    /**
     * Gives an instance created with new a base context, so that bindService and getPackageName
     * work; ContextWrapper allows this only once per instance.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is driven only by start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // The service is not restarted after being killed; handleCommand still copes with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the store connection so the service does not leak its binding.
        unbind();
    }

    public boolean checkBillingSupported() {
        // The result only says whether the request could be sent or queued; the actual answer
        // reaches the observer through ResponseHandler.checkBillingSupportedResponse.
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, GameBillingData data) {
        // The game data is serialized to JSON and sent as the developer payload; the store returns
        // it in the order's developerPayload field.
        return new RequestPurchase(productId, new Gson().toJson(data)).runRequest();
    }

    public void unbind() {
        if (bound) {
            // State is reset before unbindService, so it is cleared even when unbindService throws
            // because the connection is not registered.
            bound = false;
            marketService = null;
            try {
                unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Billing service was not bound", e);
            }
        }
    }

    private void handleCommand(Intent intent, int startId) {
        // A null intent gives a null action, which falls through to the final branch and just
        // stops this start id.
        String action = (intent == null) ? null : intent.getAction();
        if (GPlayConsts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            String notifyId = intent.getStringExtra(GPlayConsts.NOTIFICATION_ID);
            // Each IN_APP_NOTIFY carries one id; the request's finished() stops the service for
            // this startId.
            new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
        } else if (GPlayConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(GPlayConsts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(GPlayConsts.INAPP_SIGNATURE));
        } else if (GPlayConsts.ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(GPlayConsts.INAPP_REQUEST_ID, -1);
            int responseCode = intent.getIntExtra(GPlayConsts.INAPP_RESPONSE_CODE,
                    GPlayConsts.ResponseCode.RESULT_ERROR.ordinal());
            // ResponseCode.valueOf(int) maps an out-of-range code to RESULT_ERROR instead of
            // throwing.
            checkResponseCode(requestId, GPlayConsts.ResponseCode.valueOf(responseCode));
            // The response is handled synchronously, so this start id can be stopped right away.
            stopSelf(startId);
        } else {
            stopSelf(startId);
        }
    }

    private void checkResponseCode(long requestId, GPlayConsts.ResponseCode responseCode) {
        BillingRequest request;
        synchronized (sentRequests) {
            // remove makes each request id answered at most once; ids with no entry, such as -1,
            // are ignored.
            request = sentRequests.remove(requestId);
        }
        if (request != null) {
            Log.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
            request.responseCodeReceived(responseCode);
        }
    }

    /**
     * The store's purchase report is validated by the payments server off the main thread. Orders
     * the server answered for are confirmed to the store; the others stay unconfirmed so that the
     * store reports them again.
     */
    private void purchaseStateChanged(final int startId, final String signedData, final String signature) {
        // validatePayments talks to the network, so it runs on a new thread instead of the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                final List<String> notifyIds = verifyPurchases(signedData, signature);
                // ConfirmNotifications is started from the main thread, like other requests that
                // use pendingRequests.
                handler.post(new Runnable() {
                    public void run() {
                        // With no ids there is nothing to confirm, so the service stops here;
                        // otherwise ConfirmNotifications stops it when it finishes.
                        if (notifyIds.isEmpty()) {
                            stopSelf(startId);
                        } else {
                            new ConfirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()]))
                                    .runRequest();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @return the notification ids of the orders the server gave an answer for
     */
    private List<String> verifyPurchases(String signedData, String signature) {
        List<String> notifyIds = new ArrayList<String>();
        // Without signed data nothing is validated or confirmed, so the store keeps the
        // notification.
        if (signedData == null) {
            return notifyIds;
        }
        // The whole payload and signature go to the server in one call; its answer holds one
        // transaction per order, found by order id.
        PaymentResponse response = new PaymentsService().validatePayments(getPaymentsUrl(), signedData, signature);
        // If the server rejects the payload as a whole, no id is returned, so the store reports
        // every order again.
        if (!response.isSuccessful()) {
            Log.w(TAG, "Payments server did not validate the purchase data, status " + response.getStatusCode());
            return notifyIds;
        }
        try {
            // Expects an object with an "orders" array; any other shape throws a RuntimeException
            // that is caught below.
            JsonArray orders = new JsonParser().parse(signedData).getAsJsonObject().getAsJsonArray("orders");
            for (JsonElement element : orders) {
                JsonObject order = element.getAsJsonObject();
                String orderId = getString(order, "orderId");
                PaymentTransactionResponse transaction = response.findByOrderId(orderId);
                // An order the server did not answer for is neither confirmed nor passed on, so it
                // comes back in a later report.
                if (transaction == null) {
                    continue;
                }
                // The id is confirmed whenever the server answered, even with a failure status;
                // only successful transactions reach ResponseHandler.
                String notificationId = getString(order, "notificationId");
                if (notificationId != null) {
                    notifyIds.add(notificationId);
                }
                if (transaction.isSuccessful()) {
                    // Still on the worker thread; an out-of-range purchaseState maps to CANCELED.
                    ResponseHandler.purchaseResponse(this,
                            GPlayConsts.PurchaseState.valueOf(order.get("purchaseState").getAsInt()),
                            getString(order, "productId"), orderId, order.get("purchaseTime").getAsLong(),
                            getString(order, "developerPayload"));
                }
            }
        } catch (RuntimeException e) {
            // Ids collected before the bad order are still returned and confirmed.
            Log.e(TAG, "Bad purchase data: " + signedData, e);
        }
        return notifyIds;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // An absent field and a JSON null both give null; any other primitive comes back in string
        // form.
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    private boolean bindToMarket() {
        // Already bound: either connected, or the pending connection will drain the queue.
        if (bound) {
            return true;
        }
        try {
            Intent intent = new Intent(GPlayConsts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(GPlayConsts.MARKET_PACKAGE);
            // setPackage limits the match to the store's package; bindService returns false when
            // nothing matches.
            bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A SecurityException leaves bound false, so the caller reports the request as
            // unavailable.
            Log.e(TAG, "Not allowed to bind to the billing service", e);
        }
        if (!bound) {
            Log.w(TAG, "Could not bind to the billing service");
        }
        return bound;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface returns null for a null binder, which is handled just below.
        marketService = IMarketBillingService.Stub.asInterface(binder);
        if (marketService == null) {
            Log.w(TAG, "No billing service behind " + name);
            // After unbinding, every queued request below is reported unavailable instead of being
            // sent.
            unbind();
        }
        // Requests are run in the order they were queued.
        while (!pendingRequests.isEmpty()) {
            BillingRequest request = pendingRequests.removeFirst();
            if (marketService != null) {
                request.run();
            } else {
                request.unavailable();
            }
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // bound stays true, so a later runRequest queues its request until the system reconnects.
        marketService = null;
    }

    /**
     * A request to the store's billing service. Requests made before the service is connected
     * are queued.
     */
    abstract class BillingRequest {
        /**
         * -1 for requests made by an activity; otherwise the id of the start command that this
         * request answers.
         */
        private final int startId;

        BillingRequest(int startId) {
            this.startId = startId;
        }

        /**
         * Returns true when the request was sent or queued; false means binding failed and
         * unavailable() has already reported the failure.
         */
        boolean runRequest() {
            if (marketService != null) {
                run();
                return true;
            }
            if (bindToMarket()) {
                pendingRequests.add(this);
                return true;
            }
            unavailable();
            return false;
        }

        /**
         * On a RemoteException the connection is dropped so the next request binds again, and the
         * request is answered with RESULT_SERVICE_UNAVAILABLE.
         */
        void run() {
            try {
                send();
            } catch (RemoteException e) {
                Log.e(TAG, "Billing request failed", e);
                unbind();
                responseCodeReceived(GPlayConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
            // Runs after a failed send as well, so a system-started service always stops for its
            // start id.
            finished();
        }

        void unavailable() {
            responseCodeReceived(GPlayConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            finished();
        }

        /**
         * Stops a service the system started for this request.
         */
        private void finished() {
            // A negative id means no start command belongs to this request, so the service is left
            // running.
            if (startId >= 0) {
                stopSelf(startId);
            }
        }

        /**
         * Every request carries the method, API version 2 and this app's package name.
         */
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(GPlayConsts.BILLING_REQUEST_METHOD, method);
            request.putInt(GPlayConsts.BILLING_REQUEST_API_VERSION, GPlayConsts.API_VERSION);
            request.putString(GPlayConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        protected GPlayConsts.ResponseCode getResponseCode(Bundle response) {
            // A reply without a code counts as RESULT_ERROR.
            return GPlayConsts.ResponseCode.valueOf(response.getInt(GPlayConsts.BILLING_RESPONSE_RESPONSE_CODE,
                    GPlayConsts.ResponseCode.RESULT_ERROR.ordinal()));
        }

        /**
         * Keeps this request until the store's RESPONSE_CODE broadcast for it arrives.
         */
        protected void awaitResponse(Bundle response) {
            // With no valid id the request is not kept, so its later RESPONSE_CODE broadcast
            // cannot be matched.
            long requestId = response.getLong(GPlayConsts.BILLING_RESPONSE_REQUEST_ID,
                    GPlayConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            if (requestId != GPlayConsts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
                synchronized (sentRequests) {
                    sentRequests.put(requestId, this);
                }
            }
        }

        /**
         * Only called from run(), when marketService is non-null.
         */
        protected abstract void send() throws RemoteException;

        /**
         * By default a response code is ignored; subclasses that report to the observer override
         * this.
         */
        protected void responseCodeReceived(GPlayConsts.ResponseCode responseCode) {
        }
    }

    class CheckBillingSupported extends BillingRequest {

        CheckBillingSupported() {
            // Started by an activity, so there is no start id to stop.
            super(-1);
        }

        @Override
        protected void send() throws RemoteException {
            Bundle request = makeRequestBundle(GPlayConsts.METHOD_CHECK_BILLING_SUPPORTED);
            Bundle response = marketService.sendBillingRequest(request);
            // This method gets its answer synchronously in the reply bundle, so no awaitResponse
            // is needed.
            responseCodeReceived(getResponseCode(response));
        }

        @Override
        protected void responseCodeReceived(GPlayConsts.ResponseCode responseCode) {
            // Any code other than RESULT_OK counts as not supported.
            ResponseHandler.checkBillingSupportedResponse(responseCode == GPlayConsts.ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String productId;
        public final String developerPayload;

        RequestPurchase(String productId, String developerPayload) {
            super(-1);
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        @Override
        protected void send() throws RemoteException {
            Bundle request = makeRequestBundle(GPlayConsts.METHOD_REQUEST_PURCHASE);
            request.putString(GPlayConsts.BILLING_REQUEST_ITEM_ID, productId);
            request.putString(GPlayConsts.BILLING_REQUEST_ITEM_TYPE, GPlayConsts.ITEM_TYPE_INAPP);
            request.putString(GPlayConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
            Bundle response = marketService.sendBillingRequest(request);

            GPlayConsts.ResponseCode responseCode = getResponseCode(response);
            PendingIntent pendingIntent = response.getParcelable(GPlayConsts.BILLING_RESPONSE_PURCHASE_INTENT);
            // OK without a checkout intent is reported as RESULT_ERROR; any other code, for
            // example RESULT_USER_CANCELED, is passed through unchanged.
            if (responseCode != GPlayConsts.ResponseCode.RESULT_OK || pendingIntent == null) {
                Log.w(TAG, "Purchase request for " + productId + " refused: " + responseCode);
                responseCodeReceived(responseCode == GPlayConsts.ResponseCode.RESULT_OK
                        ? GPlayConsts.ResponseCode.RESULT_ERROR : responseCode);
                return;
            }
            // Registered before the checkout opens, so the RESPONSE_CODE broadcast that follows
            // can find this request.
            awaitResponse(response);
            // The empty intent is the fill-in intent for PendingIntent.send.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
        }

        @Override
        protected void responseCodeReceived(GPlayConsts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
        }
    }

    /**
     * The app sells consumable coins only, so it never restores transactions; this is the
     * request type its observer answers to.
     */
    public class RestoreTransactions extends BillingRequest {

        RestoreTransactions() {
            super(-1);
        }

        @Override
        protected void send() throws RemoteException {
            Bundle request = makeRequestBundle(GPlayConsts.METHOD_RESTORE_TRANSACTIONS);
            request.putLong(GPlayConsts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            // The outcome arrives later as a RESPONSE_CODE broadcast for the stored request id.
            awaitResponse(marketService.sendBillingRequest(request));
        }

        @Override
        protected void responseCodeReceived(GPlayConsts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
        }
    }

    class GetPurchaseInformation extends BillingRequest {
        private final String[] notifyIds;

        GetPurchaseInformation(int startId, String[] notifyIds) {
            // Carries the start id so the service stops for this notification when the request
            // finishes.
            super(startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected void send() throws RemoteException {
            Bundle request = makeRequestBundle(GPlayConsts.METHOD_GET_PURCHASE_INFORMATION);
            request.putLong(GPlayConsts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            request.putStringArray(GPlayConsts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            // The reply bundle is not read.
            marketService.sendBillingRequest(request);
        }
    }

    class ConfirmNotifications extends BillingRequest {
        private final String[] notifyIds;

        ConfirmNotifications(int startId, String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected void send() throws RemoteException {
            Bundle request = makeRequestBundle(GPlayConsts.METHOD_CONFIRM_NOTIFICATIONS);
            request.putStringArray(GPlayConsts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            // Confirming tells the store it can stop sending notifications for these ids.
            marketService.sendBillingRequest(request);
        }
    }
}
