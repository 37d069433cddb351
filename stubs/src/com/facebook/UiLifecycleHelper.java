/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (com.facebook): ties a screen's callback to
 * the active stand-in session while the screen is resumed; the other lifecycle calls do nothing.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen forwards its lifecycle here. onCreate makes an active session when there is none;
 * between onResume and onPause the callback hears the active session's state changes.
 */
public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity));
        }
    }

    public void onResume() {
        // The SDK helper also opens a CREATED_TOKEN_LOADED active session here.
        Session.addActiveSessionCallback(callback);
    }

    /**
     * The stand-in signs in without another screen, so there is no result to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        Session.removeActiveSessionCallback(callback);
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session.removeActiveSessionCallback(callback);
    }

    /**
     * Saves nothing; the SDK stores the active session in outState for onCreate to restore.
     */
    public void onSaveInstanceState(Bundle outState) {
    }
}
