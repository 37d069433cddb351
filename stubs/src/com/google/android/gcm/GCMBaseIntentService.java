/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): the base of
 * the app's push service. It turns the registration and message intents that GCMRegistrar (or a
 * run delivering a push) starts it with into the callbacks below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles two intent actions, each callback getting the application context:
 * <ul>
 * <li>{@code com.google.android.c2dm.intent.REGISTRATION}: extra {@code registration_id} goes to
 * onRegistered, extra {@code unregistered} to onUnregistered, extra {@code error} to onError
 * ({@code SERVICE_NOT_AVAILABLE} to onRecoverableError; the stand-in never retries).</li>
 * <li>{@code com.google.android.c2dm.intent.RECEIVE}: the pushed message, whose extras are the
 * message data, goes to onMessage.</li>
 * </ul>
 */
public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /**
     * A pushed message arrived; its data are the intent's extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Registering or unregistering failed for good.
     */
    protected abstract void onError(Context context, String errorId);

    /**
     * Registering failed for now. The return value asks for a retry, which the stand-in never
     * makes.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final void onHandleIntent(Intent intent) {
        // Holds no wake lock; the library's service releases here the one its broadcast receiver
        // acquired.
        Context context = getApplicationContext();
        String action = intent != null ? intent.getAction() : null;
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                onRecoverableError(context, error);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE intent goes to onMessage; the library routes a deleted_messages
            // message type to onDeletedMessages, which this stub lacks.
            onMessage(context, intent);
        } else {
            Log.w(TAG, "ignored intent " + intent);
        }
    }
}
