/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm): a plain stand-in
 * for the push service's registration. Registering makes a new id on the device and hands it to
 * the app's GCMIntentService; nothing is sent anywhere.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the registration id in SharedPreferences. The app's service is found by the library's
 * naming rule: the class {@code <package>.GCMIntentService} of the app's package, which must be
 * declared as a service in the manifest.
 */
public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Every device can use the stand-in; this only logs.
     */
    public static void checkDevice(Context context) {
        // Never throws; the library throws UnsupportedOperationException on a device without the
        // Google services framework.
        Log.v(TAG, "checkDevice: the stand-in push service runs on any device");
    }

    /**
     * Logs a warning when the manifest declares no {@code <package>.GCMIntentService}; never
     * throws.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent().setComponent(serviceComponent(context));
        // The library throws IllegalStateException for a missing permission or receiver; this stub
        // checks only the service and warns.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            Log.w(TAG, "checkManifest: no service " + intent.getComponent().getClassName()
                    + " in the manifest");
        }
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes a new registration id, stores it, and starts the app's GCMIntentService with a
     * registration intent carrying it, which the service hands to onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        // The library asks the GCM servers and stores the id when their answer arrives; here a
        // random local id is stored at once, before onRegistered runs.
        String registrationId = "standin-" + UUID.randomUUID().toString();
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        Log.v(TAG, "register: new registration id " + registrationId);
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setComponent(serviceComponent(context))
                .putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    /**
     * Clears the stored id and starts the app's GCMIntentService with an unregistration intent,
     * which the service hands to onUnregistered with the cleared id.
     */
    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        preferences(context).edit().remove(PROPERTY_REG_ID).commit();
        Log.v(TAG, "unregister: cleared registration id " + registrationId);
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setComponent(serviceComponent(context))
                .putExtra(EXTRA_UNREGISTERED, registrationId);
        context.startService(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static ComponentName serviceComponent(Context context) {
        String packageName = context.getPackageName();
        return new ComponentName(packageName, packageName + ".GCMIntentService");
    }
}
