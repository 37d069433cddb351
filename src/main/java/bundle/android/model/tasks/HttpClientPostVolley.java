package bundle.android.model.tasks;

import android.content.Context;
import android.util.Log;

import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.utils.Utils;
import bundle.android.utils.volley.MultipartRequest;
import bundle.android.utils.volley.VolleySingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Use this class when you want to perform NETWORK calls using POST method
 */
public class HttpClientPostVolley {
    private final Context context;
    private final HashMap<String, String> params;
    private final ApiRequestHelper requestHelper;

    public HttpClientPostVolley(Context context, ApiRequestHelper requestHelper){
        this.context = context;
        this.requestHelper = requestHelper;
        this.params = new HashMap<String, String>();

        // These are set before any addParameter call, so a caller can overwrite device or version
        // with its own value.
        params.put("device", "android");
        params.put("version", "3.4");
    }

    /**
     * Method to add a parameter to the request.
     * @param key - String
     * @param value - String
     */
    public final void addParameter(String key, String value) {
        // Empty values pass; only a null or empty key, or a null value, is dropped with a log
        // entry.
        if(key == null || key.isEmpty() || value == null) { // Do NOT allow a NULL value or NULL or Empty value
            Log.e("HttpClientPostVolley - addParameter() - Failed", "key = "+key+", value = "+value+", error = Key or Value null");
        } else { // success
            params.put(key, value); // stored without encoding
        }
    }

    /**
     * Method will execute a call to the API using the provided url with the provided params.
     * If NO NETWORK, logs an error
     */
    public final void execute(Response.Listener<String> listener) {
        if(Utils.isNetworkAvailable(context)) { // has a network
            // Nothing is appended to the URL; the parameters reach the server only through
            // MultipartRequest.
            final String url = System.getProperty("api.url", "https://api.civic-reports.example/api/2.0/") + requestHelper.endpoint;
            Log.d("HttpClientPostVolley - execute() - Start", "url = " + url);

            MultipartRequest generalRequest = new MultipartRequest(url, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in the GET client, the listener gets a null reply, which callers treat as
                    // a failed call.
                    Log.e("HttpClientPostVolley - execute() - Failed", "url = "+url+", error = "+error.toString());
                    listener.onResponse(null);
                }
            }, requestHelper, params);

            // The first timeout is 30 s with one retry. The 1.0 multiplier makes the retry wait 60
            // s, about 90 s in all.
            generalRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));

            // Add the request to the RequestQueue.
            VolleySingleton.getInstance(context).addToRequestQueue(generalRequest);

        } else { // if no network
            Log.e("HttpClientPostVolley - execute() - Failed", "error = No Connection");
        }
    }
}
