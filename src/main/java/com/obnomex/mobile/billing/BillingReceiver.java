/*
 * Turns each of three store billing broadcasts into an explicit start command for the app's
 * billing service subclass, copying over only the extras that the service reads. An IN_APP_NOTIFY
 * becomes the service's own GET_PURCHASE_INFORMATION command, while the other two keep their
 * action. Any other action is logged and dropped, so no service starts for it.
 */
package com.obnomex.mobile.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the store's billing broadcasts and hands each one to the billing service.
 */
public abstract class BillingReceiver extends BroadcastReceiver {

    private static final String TAG = "billing";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent command;
        // The signed data and signature are passed on exactly as received, because the service
        // sends both to the payments server for validation.
        if (GPlayConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            command = new Intent(GPlayConsts.ACTION_PURCHASE_STATE_CHANGED);
            command.putExtra(GPlayConsts.INAPP_SIGNED_DATA, intent.getStringExtra(GPlayConsts.INAPP_SIGNED_DATA));
            command.putExtra(GPlayConsts.INAPP_SIGNATURE, intent.getStringExtra(GPlayConsts.INAPP_SIGNATURE));
        } else if (GPlayConsts.ACTION_NOTIFY.equals(action)) {
            // The store only announces that something changed; the service must ask for the
            // details of this notification id.
            command = new Intent(GPlayConsts.ACTION_GET_PURCHASE_INFORMATION);
            command.putExtra(GPlayConsts.NOTIFICATION_ID, intent.getStringExtra(GPlayConsts.NOTIFICATION_ID));
        } else if (GPlayConsts.ACTION_RESPONSE_CODE.equals(action)) {
            command = new Intent(GPlayConsts.ACTION_RESPONSE_CODE);
            // The default of -1 equals BILLING_RESPONSE_INVALID_REQUEST_ID, and awaitResponse
            // never stores a request under that id, so a broadcast without an id matches nothing.
            command.putExtra(GPlayConsts.INAPP_REQUEST_ID, intent.getLongExtra(GPlayConsts.INAPP_REQUEST_ID, -1));
            // A missing response code becomes RESULT_ERROR's ordinal, so it is treated as a
            // failure, not as success.
            command.putExtra(GPlayConsts.INAPP_RESPONSE_CODE, intent.getIntExtra(GPlayConsts.INAPP_RESPONSE_CODE,
                    GPlayConsts.ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            Log.w(TAG, "Unexpected billing action " + action);
            return;
        }
        // setClass makes the command explicit, so it reaches this app's subclass and not whatever
        // else handles the action.
        command.setClass(context, getBillingServiceClass());
        context.startService(command);
    }

    /**
     * @return the app's BillingService subclass
     */
    protected abstract Class<?> getBillingServiceClass();
}
