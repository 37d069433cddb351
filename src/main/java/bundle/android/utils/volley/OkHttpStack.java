/*
 * Makes Volley's HurlStack open each HttpURLConnection through OkHttp's OkUrlFactory, so traffic
 * goes over an OkHttpClient while HurlStack still writes each request and reads its response.
 */
package bundle.android.utils.volley;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpStack extends HurlStack {

    private final OkUrlFactory urlFactory;

    public OkHttpStack() {
        this(new OkHttpClient());
    }

    /**
     * Create a OkHttpStack with a custom OkHttpClient
     */
    private OkHttpStack(OkHttpClient client) {
        this.urlFactory = new OkUrlFactory(client);
    }

    @Override
    protected final HttpURLConnection createConnection(URL url) {
        // Called by HurlStack for every request.
        return urlFactory.open(url);
    }
}
