package bundle.android.model.tasks;

import android.content.Context;
import android.util.Log;

import bundle.android.PublicStuff;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.utils.Utils;
import bundle.android.utils.volley.VolleySingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for all API calls using the GET method
 */
public class HttpClientGetVolley{

    private final Context context;
    private final HashMap<String, String> params;
    private final ApiRequestHelper requestHelper;

    public HttpClientGetVolley(Context context, ApiRequestHelper requestHelper) {
        this.context = context;
        this.requestHelper = requestHelper;
        this.params = new HashMap<String, String>();
    }

    /**
     * Method to append parameters to the url.
     * @param key - String
     * @param value - String
     */
    public final void addParameter(String key, String value) {
        // Empty values pass and are sent. Only a null or empty key, or a null value, is dropped
        // with a log entry.
        if(key == null || key.isEmpty() || value == null) { // Do NOT allow a NULL value or NULL or Empty value
            Log.e("HttpClientGetVolley - addParameter() - Failed", "key = "+key+", value = "+value+", error = Key or Value null");
        } else { // success
            try{
                // Encoded at add time, so appendParams gets ready URL text; for example "a b&c"
                // becomes "a+b%26c". UTF-8 is always supported, so the catch does not fire in
                // practice.
                params.put(key, URLEncoder.encode(value, "UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                Log.e("HttpClientGetVolley - addParameter() - Failed", "key = "+key+", value = "+value+", error = " + uee.toString());
            }
        }
    }

    /**
     * Method will execute a call to the API using the provided url with the provided params.
     * If NO NETWORK, logs an error
     */
    public final void execute(Response.Listener<String> listener) {
        // With no network nothing is queued and the listener is never called, so the caller gets
        // no reply at all.
        if(Utils.isNetworkAvailable(context)) { // has a network
            StringBuilder urlBuilder = new StringBuilder(System.getProperty("api.url", "https://api.civic-reports.example/api/2.0/"));
            urlBuilder.append(requestHelper.endpoint).append("/?");
            // Put after the caller's parameters, so these three overwrite any caller value under
            // the same keys. They are not URL-encoded.
            params.put("device", "android");
            params.put("version", "3.4");
            params.put("bundle_id", PublicStuff.bundleId);
            ApiRequestHelper.appendParams(urlBuilder, params);
            final String url = urlBuilder.toString(); // url with all appended params
            Log.d("HttpClientGetVolley - execute() - Start", "url = "+url);
            StringRequest generalRequest = new StringRequest(url, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The listener gets a null reply, which callers treat as a failed call.
                    Log.e("HttpClientGetVolley - execute() - Failed", "url = "+url+", error = "+error.toString());
                    listener.onResponse(null);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Cache-Control", "no-cache; no-store");
                    return headers;
                }
            };

            // The first timeout is 20 s with one retry. Volley grows the timeout by the 1.0
            // multiplier, so the retry waits 40 s, about 60 s in all.
            generalRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));

            // Add the request to the RequestQueue.
            VolleySingleton.getInstance(context).addToRequestQueue(generalRequest);
        } else { // if no network
            Log.e("HttpClientGetVolley - execute() - Failed", "error = No Connection");
        }
    }
}
