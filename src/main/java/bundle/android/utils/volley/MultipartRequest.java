/*
 * Sends a POST whose body is a multipart HttpEntity built from a string map by
 * ApiRequestHelper.createHttpEntity, and passes the response text to a listener. The entity is
 * built lazily and kept in a field, so getBodyContentType and getBody, which Volley calls while
 * performing the request, work from the same entity. parseNetworkResponse decodes the bytes with
 * the charset named in the response headers, and deliverResponse then hands the string on.
 */
package bundle.android.utils.volley;

import android.util.Log;

import bundle.android.model.helper.ApiRequestHelper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;

public class MultipartRequest extends Request<String> {

    private final ApiRequestHelper requestHelper;
    private final Listener<String> responseListener;
    private final HashMap<String, String> params;
    private HttpEntity entity = null;

    public MultipartRequest(String url, Listener<String> listener, ErrorListener errorListener, ApiRequestHelper helper, HashMap<String, String> map)
    {
        super(Method.POST, url, errorListener);

        this.responseListener = listener;
        this.requestHelper = helper;
        this.params = map;

    }


    private HttpEntity getHttpEntity() {

        // Built at most once on success; if creation throws, the error is logged and entity stays
        // null, so a later call tries again.
        if (entity == null) {

            try {
                entity = ApiRequestHelper.createHttpEntity(params);
            } catch (Exception e) {
                Log.e("MultipartRequest - getHttpEntity() - Failed", "error creating HttpEntity");
            }

        }
        return entity;
    }


    @Override
    public final String getBodyContentType() {
        return getHttpEntity().getContentType().getValue();
    }

    @Override
    public final byte[] getBody() {

        // The whole entity is buffered in memory, because Volley takes the body as one byte array.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            getHttpEntity().writeTo(bos);
        } catch (IOException e) {
            // On a write error nothing is sent: Volley reports the exception to the error
            // listener as a failed request.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new IllegalStateException(e);
        }

        return bos.toByteArray();
    }

    @Override
    protected final void deliverResponse(String response) {

        // A null listener is allowed; the response is then dropped.
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }



    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse response) {

       String parsed;
        try {
            // parseCharset falls back to ISO-8859-1 when the Content-Type header names no charset.
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }

        // The response's cache headers decide how Volley may cache this result.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
