// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves. There is no
// GCM service here: register issues a fresh registration id itself and, as the device's GCM service
// would, hands it to the app's GCM intent service; the state is kept in the app's preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String P_REGISTRATION_ID = "registration_id";
    private static final String P_ON_SERVER = "on_server";

    /**
     * Every device can use the stand-in's service, so there is nothing to check.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(P_REGISTRATION_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Without a sender id the app's service gets the error INVALID_SENDER.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = registration(context);
        boolean hasSender = senderIds.length > 0;
        for (String senderId : senderIds) {
            hasSender &= senderId != null && senderId.length() > 0;
        }
        if (hasSender) {
            intent.putExtra("registration_id", UUID.randomUUID().toString());
        } else {
            intent.putExtra("error", "INVALID_SENDER");
        }
        context.startService(intent);
    }

    public static void unregister(Context context) {
        context.startService(registration(context).putExtra("unregistered", context.getPackageName()));
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(P_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(P_ON_SERVER, false);
    }

    /**
     * The stand-in holds no receiver or other resource to release.
     */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(P_REGISTRATION_ID, registrationId).commit();
    }

    private static Intent registration(Context context) {
        return new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
