/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError (com.facebook): why a stand-in Graph
 * request failed.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * The HTTP status, error code, type and message of a failed request. toString gives them as a
 * JSON object with the keys HttpStatus, errorCode, errorType and errorMessage; HttpStatus is -1
 * when no request could be made (no open session).
 */
public final class FacebookRequestError {
    /**
     * The SDK class exposes these through getters such as getErrorCode and getErrorMessage; this
     * stub shows them only in toString.
     */
    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{\"HttpStatus\": " + requestStatusCode
                + ", \"errorCode\": " + errorCode
                + ", \"errorType\": " + JSONObject.quote(errorType)
                + ", \"errorMessage\": " + JSONObject.quote(errorMessage) + "}";
    }
}
