/*
 * Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model): the signed-in user as the
 * stand-in sign-in service hands it out.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A user, read through its Graph JSON object (keys such as "id", "first_name", "last_name",
 * "email"). A test makes one from a JSONObject it built: {@code GraphUser user = () -> json;}
 */
public interface GraphUser {
    /**
     * The SDK GraphUser also offers typed getters such as getId and getFirstName.
     */
    JSONObject getInnerJSONObject();
}
