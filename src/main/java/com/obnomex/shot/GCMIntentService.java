/*
 * Passes GCM callbacks to the app. Registration ids are sent to, or removed from, the backend
 * through NetworkBackendManager, and each message becomes a PushType that is handed with its data
 * string to PushService. Backend failures during registration or unregistration are logged and not
 * rethrown.
 */
package com.obnomex.shot;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.PushType;
import com.obnomex.shot.service.PushService;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;

/**
 * Receives the GCM callbacks: a new registration id goes to the backend, a message goes to
 * PushService. A message carries the extras "type" (PushType id) and "data" (JSON with "name"
 * and an optional "challenge").
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The sender id tells the GCM base service which project to register for.
        super(Constants.PUSH_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        try {
            NetworkBackendManager.getInstance().registerPush(regId);
        } catch (BackendServiceException e) {
            Logger.e("Could not register push id on backend", e);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        try {
            NetworkBackendManager.getInstance().unregisterPush();
        } catch (BackendServiceException e) {
            Logger.e("Could not unregister push id on backend", e);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The type extra is parsed as an int and looked up. A null result means an id that this
        // code does not know, and it is only logged.
        PushType pushType = PushType.lookup(Integer.parseInt(intent.getStringExtra("type")));
        if (pushType != null) {
            PushService.getInstance(context).receiveMessage(pushType, intent.getStringExtra("data"));
        } else {
            Logger.w("Unknown push type " + intent.getStringExtra("type"));
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.w("GCM error " + errorId);
    }
}
