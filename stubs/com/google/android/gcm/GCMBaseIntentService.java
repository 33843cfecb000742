// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): the app's
// GCMIntentService extends it. An intent with action "com.google.android.c2dm.intent.REGISTRATION"
// and extra "registration_id" (or "unregistered", or "error") goes to onRegistered (onUnregistered,
// onError); one with action "com.google.android.c2dm.intent.RECEIVE" goes to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * Unlike the GCM library, this stub holds no wake lock, never retries a SERVICE_NOT_AVAILABLE
     * error with backoff, and passes a deleted-messages notice to onMessage instead of
     * onDeletedMessages.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                String oldRegId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldRegId);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
