/*
 * Stand-in for the Facebook SDK 3.x LoginButton (com.facebook.widget): a plain button that signs
 * in and out through the stand-in sign-in session.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

/**
 * A click signs out when the active session is open. Otherwise it opens the active session if it
 * is still new, or else a new session made active, asking for the read permissions set here. The
 * state changes reach the screen's callback through its UiLifecycleHelper.
 */
public class LoginButton extends Button {
    private static final String LOG_IN_TEXT = "Log in with Facebook";
    private static final String LOG_OUT_TEXT = "Log out";

    private final List<String> readPermissions = new ArrayList<String>();
    private Fragment fragment;

    public LoginButton(Context context) {
        super(context);
        updateText();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateText();
    }

    /**
     * The fragment whose screen the sign-in belongs to.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        if (permissions != null) {
            readPermissions.addAll(permissions);
        }
    }

    @Override
    public boolean performClick() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // Signs out at once; the SDK button first asks the user to confirm in a dialog.
            session.closeAndClearTokenInformation();
        } else {
            if (session == null || (session.getState() != SessionState.CREATED
                    && session.getState() != SessionState.CREATED_TOKEN_LOADED)) {
                session = new Session(getContext());
                Session.setActiveSession(session);
            }
            session.openForRead(new Session.OpenRequest(findActivity()).setPermissions(readPermissions));
        }
        // The text changes only here and on attach; the SDK button tracks the active session and
        // relabels itself on every state change.
        updateText();
        return super.performClick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateText();
    }

    private void updateText() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? LOG_OUT_TEXT : LOG_IN_TEXT);
    }

    private Activity findActivity() {
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity();
        }
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
