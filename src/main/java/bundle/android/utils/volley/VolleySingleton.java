/*
 * Holds one process-wide Volley RequestQueue, backed by OkHttpStack, and an ImageLoader whose
 * LruBitmapCache is sized from the screen. getInstance creates the instance on its first call with
 * the given context. Later calls ignore their context argument.
 */
package bundle.android.utils.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    public ImageLoader imageLoader;
    private static Context appContext;

    private VolleySingleton(Context context) {
        // Must be set before getRequestQueue, which reads it.
        VolleySingleton.appContext = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(LruBitmapCache.calculateCacheSize(context)));
    }

    /**
     * Synchronized, so concurrent first calls cannot create two queues.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Uses the application context, so the queue does not hold on to an Activity passed
            // in.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext(), new OkHttpStack());
        }

        return requestQueue;
    }

    public final <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }


}
