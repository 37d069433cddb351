/*
 * Stand-in for the Facebook SDK 3.x SessionState (com.facebook): the states of the stand-in
 * sign-in session.
 */
package com.facebook;

/**
 * A session starts CREATED (or CREATED_TOKEN_LOADED), becomes OPENED when a sign-in succeeds and
 * OPENED_TOKEN_UPDATED when it gains permissions, and ends CLOSED_LOGIN_FAILED or CLOSED.
 */
public enum SessionState {
    CREATED(false, false),
    CREATED_TOKEN_LOADED(false, false),
    /**
     * No OPENING state as in the SDK; opening goes straight to OPENED.
     */
    OPENED(true, false),
    OPENED_TOKEN_UPDATED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
