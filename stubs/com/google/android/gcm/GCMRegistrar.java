// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm). register hands a
// registration id "stub-reg-<package>-<sender ids>" to the app's <package>.GCMIntentService, as the
// GCM registration broadcast would; the service stores it, so getRegistrationId returns it.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /**
     * Every device here can use the stand-in.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The app must declare its intent service, which receives the registration and the messages.
     */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(intentService(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Service not declared in the manifest: "
                    + intentService(context).getClassName());
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        StringBuilder regId = new StringBuilder("stub-reg-").append(context.getPackageName());
        for (String senderId : senderIds) {
            regId.append('-').append(senderId);
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(intentService(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId.toString());
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(intentService(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static ComponentName intentService(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
