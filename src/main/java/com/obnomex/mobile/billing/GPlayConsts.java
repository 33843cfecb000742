/*
 * Collects the names shared by the receiver and the service: the store's actions, intent extras,
 * bundle keys and request methods. It also defines two enums whose ordinals are the protocol's
 * integer codes. Their index lookups fall back to a fixed constant instead of throwing on a bad
 * number.
 */
package com.obnomex.mobile.billing;

/**
 * Constants of the Play Store in-app billing (v2) protocol.
 */
public class GPlayConsts {

    /**
     * Response codes of the billing service, in protocol order.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Maps a protocol integer to its constant by ordinal, e.g. 2 gives
         * RESULT_SERVICE_UNAVAILABLE, while -1 or 7 gives RESULT_ERROR. Reordering the constants
         * would change what each code means.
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
     * Purchase states of an order, in protocol order.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * 0 gives PURCHASED, while -1 or 3 gives CANCELED, so an unknown state never counts as a
         * purchase in PurchaseDatabase.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * Binding uses this action together with MARKET_PACKAGE, so only the store's own service can
     * match.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // broadcasts sent by the store
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // command of the billing service started for an IN_APP_NOTIFY
    public static final String ACTION_GET_PURCHASE_INFORMATION = "com.obnomex.mobile.billing.GET_PURCHASE_INFORMATION";

    // extras of the store broadcasts
    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * Signed JSON payload of orders and its signature, both passed unchanged to the payments
     * server.
     */
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    // request methods
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // request and reply bundle keys
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    /**
     * Keys every request bundle carries, set by makeRequestBundle.
     */
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * Sentinel for "no request id"; the receiver also uses it as its default, and awaitResponse
     * never stores a request under it.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    /**
     * Sent in every request as the API version.
     */
    public static final int API_VERSION = 2;
    public static final String ITEM_TYPE_INAPP = "inapp";
}
