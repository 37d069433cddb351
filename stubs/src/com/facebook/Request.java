/*
 * Stand-in for the Facebook SDK 3.x Request (com.facebook): Graph requests answered by the
 * stand-in sign-in service. "me" answers with the user put in by Session.setStandInUser (its
 * "email" only when the session was granted the "email" permission, as the real service does); a
 * status update is recorded in a list that a test can read (getStandInPosts).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One Graph request. executeAsync answers it from the main looper. A request made with a null
 * session uses the session that is active when it runs. It fails (HttpStatus -1) unless that
 * session is open and a stand-in user is in; a status update also needs the "publish_actions"
 * permission (else HttpStatus 403, error code 200).
 */
public class Request {
    private static final List<Bundle> standInPosts = new ArrayList<Bundle>();

    private final Session session;
    private final GraphUserCallback graphUserCallback;
    private final Callback callback;
    private final boolean feedPost;
    private Bundle parameters = new Bundle();

    private Request(Session session, boolean feedPost, Callback callback, GraphUserCallback graphUserCallback) {
        this.session = session;
        this.feedPost = feedPost;
        this.callback = callback;
        this.graphUserCallback = graphUserCallback;
    }

    /**
     * Asks for the signed-in user ("me").
     */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, false, null, callback);
    }

    /**
     * Posts a status update to the user's feed; the message is the "message" parameter, and the
     * caller may add more parameters (link, name, picture...) before running it.
     */
    public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
        Request request = new Request(session, true, callback, null);
        request.parameters.putString("message", message);
        return request;
    }

    /**
     * Stand-in only: the parameters of each status update posted so far, oldest first. The list
     * is the live record; a test may clear it.
     */
    public static List<Bundle> getStandInPosts() {
        return standInPosts;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Runs the request; its callback is called from the main looper.
     */
    public final void executeAsync() {
        // Returns nothing and runs on the main looper; the SDK's executeAsync runs the request on
        // a background thread and returns its RequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        Session current = session != null ? session : Session.getActiveSession();
        GraphUser user = Session.getStandInUser();
        FacebookRequestError error = null;
        if (current == null || !current.isOpened() || user == null) {
            // The SDK would still send the request without a token and get a Graph error back;
            // this stub fails locally with HttpStatus -1 and an error type of its own.
            error = new FacebookRequestError(-1, -1, "StandInSessionError", "The session is not open");
        } else if (feedPost && !current.getPermissions().contains("publish_actions")) {
            error = new FacebookRequestError(403, 200, "OAuthException",
                    "The user hasn't authorized the application to perform this action");
        }
        if (feedPost) {
            if (error == null) {
                standInPosts.add(new Bundle(parameters));
            }
            if (callback != null) {
                callback.onCompleted(new Response(error));
            }
        } else if (graphUserCallback != null) {
            graphUserCallback.onCompleted(error == null ? visibleFields(user, current) : null, new Response(error));
        }
    }

    /**
     * The user as the session may see it: without "email" unless that permission was granted.
     */
    private static GraphUser visibleFields(GraphUser user, Session session) {
        if (session.getPermissions().contains("email") || !user.getInnerJSONObject().has("email")) {
            return user;
        }
        try {
            final JSONObject fields = new JSONObject(user.getInnerJSONObject().toString());
            fields.remove("email");
            return new GraphUser() {
                @Override
                public JSONObject getInnerJSONObject() {
                    return fields;
                }
            };
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hears the answer to a request.
     */
    public interface Callback {
        void onCompleted(Response response);
    }

    /**
     * Hears the answer to a "me" request: the user, or null when it failed.
     */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
