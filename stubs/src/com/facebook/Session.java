/*
 * Stand-in for the Facebook SDK 3.x Session (com.facebook): a plain stand-in for the sign-in
 * service. It signs nobody in by itself: only a run or test may put a user into it, through
 * setStandInUser. With no user, opening a session fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A sign-in session. Opening it signs in the stand-in user at once: the state becomes OPENED with a
 * made-up access token and the asked read permissions, or, with no user, CLOSED_LOGIN_FAILED with an
 * exception. Each state change is reported, on the calling thread, to the session's callbacks and,
 * for the active session, to the callbacks of the resumed UiLifecycleHelpers.
 */
public class Session {
    private static final String TAG = "Session";

    private static Session activeSession;
    private static GraphUser standInUser;
    private static int tokenCount = 0;
    // callbacks of resumed UiLifecycleHelpers; they follow the active session
    private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    /**
     * Ignores the context and always starts CREATED; the SDK constructor loads a cached token and
     * may start CREATED_TOKEN_LOADED.
     */
    public Session(Context currentContext) {
    }

    /**
     * Stand-in only: the user that opening a session signs in (its Graph JSON object holds "id",
     * "first_name", "last_name" and "email"), or null for nobody, so that opening fails. Sessions
     * already open stay open.
     */
    public static void setStandInUser(GraphUser user) {
        standInUser = user;
    }

    static GraphUser getStandInUser() {
        return standInUser;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // Sends no broadcast; the SDK announces a set, unset or opened active session to local
        // broadcast receivers.
        activeSession = session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    /**
     * The made-up token of an open session, or null.
     */
    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /**
     * Signs in the stand-in user with the request's read permissions; the request's callback is
     * kept as a callback of this session. Only a CREATED or CREATED_TOKEN_LOADED session opens;
     * for any other the call is logged and ignored.
     */
    public final void openForRead(OpenRequest openRequest) {
        // The SDK throws UnsupportedOperationException when opening a session that is already open
        // or closed; this stub logs and returns.
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            Log.w(TAG, "openForRead ignored: the session is " + state);
            return;
        }
        if (openRequest != null && openRequest.callback != null && !callbacks.contains(openRequest.callback)) {
            callbacks.add(openRequest.callback);
        }
        if (standInUser == null) {
            changeState(SessionState.CLOSED_LOGIN_FAILED,
                    new Exception("Log in attempt failed: no user was given to the stand-in sign-in service"));
            return;
        }
        accessToken = "standin-token-" + ++tokenCount;
        if (openRequest != null) {
            permissions.addAll(openRequest.permissions);
        }
        // Goes straight to OPENED on the calling thread; the SDK first passes through OPENING and
        // completes after the login activity returns its result.
        changeState(SessionState.OPENED, null);
    }

    /**
     * Grants the asked permissions to an open session (state OPENED_TOKEN_UPDATED). For a session
     * that is not open the call is logged and ignored.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        // The SDK throws UnsupportedOperationException here instead of logging.
        if (!isOpened()) {
            Log.w(TAG, "requestNewPublishPermissions ignored: the session is " + state);
            return;
        }
        // Grants every asked permission at once; in the SDK the user is asked and may decline
        // some.
        for (String permission : newPermissionsRequest.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        changeState(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    /**
     * Signs out: the state becomes CLOSED and the token and permissions are dropped.
     */
    public final void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        if (!state.isClosed()) {
            changeState(SessionState.CLOSED, null);
        }
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        if (callback != null && !activeSessionCallbacks.contains(callback)) {
            activeSessionCallbacks.add(callback);
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        activeSessionCallbacks.remove(callback);
    }

    private void changeState(SessionState newState, Exception exception) {
        state = newState;
        Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
        if (this == activeSession) {
            targets.addAll(activeSessionCallbacks);
        }
        for (StatusCallback callback : targets) {
            callback.call(this, newState, exception);
        }
    }

    /**
     * Hears of the state changes of a session.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What to open a session with: a callback and read permissions.
     */
    public static final class OpenRequest {
        StatusCallback callback;
        final List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions.clear();
            if (permissions != null) {
                this.permissions.addAll(permissions);
            }
            return this;
        }
    }

    /**
     * Permissions to add to an open session.
     */
    public static final class NewPermissionsRequest {
        final List<String> permissions = new ArrayList<String>();

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            if (permissions != null) {
                this.permissions.addAll(permissions);
            }
        }
    }
}
