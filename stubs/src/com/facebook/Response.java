/*
 * Stand-in for the Facebook SDK 3.x Response (com.facebook): the answer to a stand-in Graph
 * request.
 */
package com.facebook;

/**
 * Carries the error of a failed request, or none.
 */
public class Response {
    /**
     * The SDK Response also carries the graph object and the request; this stub keeps only the
     * error.
     */
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    /**
     * Null when the request succeeded.
     */
    public final FacebookRequestError getError() {
        return error;
    }
}
