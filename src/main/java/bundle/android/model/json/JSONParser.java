package bundle.android.model.json;

import bundle.android.model.vo.ApiStatusVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one parsed reply whose top-level object must hold a "response" object.
 */
public class JSONParser {

    private JSONObject root;

    //region >> CONSTRUCTOR

    public JSONParser(String jString) throws JSONException{
        // Malformed input throws JSONException here, so a built parser always holds a parsed
        // object.
        root = new JSONObject(jString);
    }

    //endregion

    //region HELPER METHODS

    /**
     * Returns the status item from the response JSONObject
     */
    public final ApiStatusVO getApiStatus() throws JSONException{
        // All four status keys are required; if any one is missing this throws instead of leaving
        // a field unset.
        JSONObject status = getResponse().getJSONObject("status");

        String type = status.getString("type");
        String message = status.getString("message");
        int code = status.getInt("code");
        String codeMessage = status.getString("code_message");

        ApiStatusVO result = new ApiStatusVO();
        result.setType(type);
        result.setMessage(message);
        result.setCode(code);
        result.setCodeMessage(codeMessage);
        // error and alerts are optional: null and "" when the status has none.
        result.setError(status.optString("error", null));
        result.setAlerts(status.optString("alerts"));
        return result;

    }

    public final JSONObject getResponse() throws JSONException{ return root.getJSONObject("response"); }

    //endregion

}
