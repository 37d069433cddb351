/*
 * Holds three notification switches as booleans and converts them for the profile:
 * getNewSerializable writes each as the string "1" or "0" into a new JSONObject built on every
 * call.
 */
package bundle.android.model.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which request changes the user wants to hear about (push or e-mail).
 */
public class UserNotificationsVO {

    /**
     * All three start false when no setter has run.
     */
    private boolean requestsAllChanges;
    private boolean requestsOnlyCompleted;
    private boolean requestsComments;

    //region CONSTRUCTORS
    public UserNotificationsVO(){}
    //endregion

    /**
     * The settings in the form the profile carries them: "1" or "0" under
     * requests_all_changes, requests_only_completed and requests_comments.
     */
    public JSONObject getNewSerializable() {
        JSONObject settings = new JSONObject();
        try {
            // With all switches false the result is
            // {"requests_all_changes":"0","requests_only_completed":"0","requests_comments":"0"};
            // the catch exists because put declares JSONException, and with fixed keys and string
            // values it is not expected to fire.
            settings.put("requests_all_changes", requestsAllChanges ? "1" : "0");
            settings.put("requests_only_completed", requestsOnlyCompleted ? "1" : "0");
            settings.put("requests_comments", requestsComments ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    //region GETTERS AND SETTERS
    public boolean getRequestsAllChanges() { return requestsAllChanges; }
    public void setRequestsAllChanges(boolean requestsAllChanges) { this.requestsAllChanges = requestsAllChanges; }
    public boolean getRequestsOnlyCompleted() { return requestsOnlyCompleted; }
    public void setRequestsOnlyCompleted(boolean requestsOnlyCompleted) { this.requestsOnlyCompleted = requestsOnlyCompleted; }
    public boolean getRequestsComments() { return requestsComments; }
    public void setRequestsComments(boolean requestsComments) { this.requestsComments = requestsComments; }
    //endregion
}
