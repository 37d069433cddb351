/*
 * Holds the endpoint name of one API call and offers two static builders: appendParams writes a
 * query string into a URL builder, and createHttpEntity turns a parameter map into a UTF-8
 * multipart body, uploading the image parameter as a JPEG file.
 */
package bundle.android.model.helper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Names the API endpoint of one call and builds what the HTTP clients send.
 */
public class ApiRequestHelper {

    /** The endpoint, e.g. "user_login", appended to the API address. */
    public String endpoint;

    public ApiRequestHelper(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Appends the parameters as k=v pairs joined with '&'. The values must already be URL-encoded.
     */
    public static void appendParams(StringBuilder urlBuilder, Map<String, String> params) {
        // No leading '?' or '&' is written: {a=1, b=2} appends "a=1&b=2" in the map's iteration
        // order, and an empty map appends nothing.
        boolean first = true;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!first) {
                urlBuilder.append('&');
            }
            urlBuilder.append(param.getKey()).append('=').append(param.getValue());
            first = false;
        }
    }

    /**
     * Builds the multipart body of a POST: one text part per parameter, except "image", whose value
     * is the path of a local file that is sent as a file part.
     */
    public static HttpEntity createHttpEntity(HashMap<String, String> params) throws Exception {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));
        ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Every value, not only the image, is passed to new File, so no value may be null.
            File image = new File(param.getValue());
            // An "image" value that is not an existing file is sent as an ordinary text part.
            if (param.getKey().equals("image") && image.isFile()) {
                builder.addBinaryBody("image", image, ContentType.create("image/jpeg"), image.getName());
            } else {
                builder.addTextBody(param.getKey(), param.getValue(), text);
            }
        }
        return builder.build();
    }
}
