/*
 * Stand-in for the registrar of the Google Cloud Messaging client library (gcm.jar), which no
 * package registry serves. Only the members that the project calls. The push service itself is
 * not rebuilt: the registration request goes out as an intent to the push service of the device,
 * and the registration id that its answer brings (GCMBaseIntentService) is kept here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {
    }

    /**
     * @throws IllegalStateException when the manifest has no receiver for push messages
     */
    public static void checkManifest(Context context) {
        Intent probe = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(probe, PackageManager.GET_RESOLVED_FILTER).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ACTION_RECEIVE + " in the manifest");
        }
    }

    /**
     * @return the registration id, "" when the device is not registered
     */
    public static String getRegistrationId(Context context) {
        // Unlike gcm.jar, an app version change does not clear the id here.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    /**
     * Asks the device's push service for a registration id; the answer arrives as a REGISTRATION
     * intent.
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id);
        }
        // The "app" extra is the package name here; gcm.jar sends a PendingIntent.
        Intent intent = new Intent(ACTION_REGISTER).setPackage(GCMRegistrarBase.GSF_PACKAGE)
                .putExtra("app", context.getPackageName()).putExtra("sender", senders.toString());
        startPushService(context, intent);
    }

    /**
     * Forgets the registration here and asks the push service to drop it.
     */
    public static void unregister(Context context) {
        // Cleared at once here; gcm.jar clears it when the unregistration answer arrives.
        prefs(context).edit().remove(KEY_REG_ID).putBoolean(KEY_ON_SERVER, false).commit();
        Intent intent = new Intent(ACTION_UNREGISTER).setPackage(GCMRegistrarBase.GSF_PACKAGE)
                .putExtra("app", context.getPackageName());
        startPushService(context, intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    private static void startPushService(Context context, Intent intent) {
        try {
            if (context.startService(intent) == null) {
                Log.w(TAG, "no push service on this device for " + intent.getAction());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "push service refused " + intent.getAction() + ": " + e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
