// Replacement for the city's REST API, used by tests and the start example: the parameters of one
// HTTP call, gathered from the query string and from the body (multipart/form-data as Apache
// httpmime writes it, or application/x-www-form-urlencoded). The multipart parser is written here
// from RFC 7578; file parts are kept as bytes.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects request parameters into two insertion-ordered maps keyed by field name, one for text
 * values and one for file parts; a repeated name replaces the earlier entry. parse reads the query
 * string before the body, so a body field overrides a query field of the same name. A multipart
 * body needs a boundary parameter, a urlencoded body is read as ISO-8859-1 and then
 * percent-decoded as UTF-8, and any other content type is ignored. addMultipart accepts CRLF or
 * bare LF breaks and stops at the closing "--" or when a header end or next delimiter is missing.
 * addPart stores a part with a filename as a FilePart, except an empty part with an empty
 * filename, and any other part as a string in its own charset or the body's charset. The typed
 * getters trim and give null for absent or unparseable text, and integer and longValue truncate
 * "3.9" to 3.
 */
final class Params {

    /** A file part of a multipart body. */
    static final class FilePart {
        final String field;
        final String fileName;
        final String contentType;
        final byte[] bytes;

        FilePart(String field, String fileName, String contentType, byte[] bytes) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, FilePart> files = new LinkedHashMap<>();

    String get(String name) {
        return values.get(name);
    }

    /** The value trimmed, or "" when absent. */
    String text(String name) {
        String v = values.get(name);
        return v == null ? "" : v.trim();
    }

    boolean has(String name) {
        String v = values.get(name);
        return v != null && !v.trim().isEmpty();
    }

    /** True for "1", "true", "yes", "on" (any case). */
    boolean flag(String name) {
        return truthy(values.get(name));
    }

    static boolean truthy(String v) {
        if (v == null) {
            return false;
        }
        String t = v.trim().toLowerCase(Locale.ROOT);
        return t.equals("1") || t.equals("true") || t.equals("yes") || t.equals("on");
    }

    Integer integer(String name) {
        String v = text(name);
        if (v.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    Double decimal(String name) {
        String v = text(name);
        if (v.isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(v);
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Long longValue(String name) {
        String v = text(name);
        if (v.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(v);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    FilePart file(String name) {
        return files.get(name);
    }

    Map<String, String> values() {
        return values;
    }

    List<String> fileFields() {
        return new ArrayList<>(files.keySet());
    }

    /** Builds the parameters from the raw query and, for a body, its content type. */
    static Params parse(String rawQuery, String contentType, byte[] body) {
        Params p = new Params();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            p.addUrlEncoded(rawQuery);
        }
        if (body != null && body.length > 0 && contentType != null) {
            String ct = contentType.toLowerCase(Locale.ROOT);
            if (ct.startsWith("multipart/")) {
                String boundary = headerParam(contentType, "boundary");
                if (boundary != null && !boundary.isEmpty()) {
                    p.addMultipart(body, boundary, charsetOf(contentType, StandardCharsets.UTF_8));
                }
            } else if (ct.startsWith("application/x-www-form-urlencoded")) {
                p.addUrlEncoded(new String(body, StandardCharsets.ISO_8859_1));
            }
        }
        return p;
    }

    private void addUrlEncoded(String raw) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void addMultipart(byte[] body, String boundary, Charset defaultCharset) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int after = pos + delimiter.length;
            // "--" after the delimiter closes the body.
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                return;
            }
            // Skip transport padding and the line break after the delimiter.
            while (after < body.length && (body[after] == ' ' || body[after] == '\t')) {
                after++;
            }
            if (after + 1 < body.length && body[after] == '\r' && body[after + 1] == '\n') {
                after += 2;
            } else if (after < body.length && body[after] == '\n') {
                after += 1;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), after);
            int contentStart;
            if (headersEnd < 0) {
                headersEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), after);
                if (headersEnd < 0) {
                    return;
                }
                contentStart = headersEnd + 2;
            } else {
                contentStart = headersEnd + 4;
            }
            String headerText = new String(body, after, headersEnd - after, StandardCharsets.UTF_8);
            byte[] closing = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int next = indexOf(body, closing, contentStart);
            int contentEnd;
            int nextDelimiter;
            if (next >= 0) {
                contentEnd = next;
                nextDelimiter = next + 2;
            } else {
                byte[] lfClosing = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
                next = indexOf(body, lfClosing, contentStart);
                if (next < 0) {
                    return;
                }
                contentEnd = next;
                nextDelimiter = next + 1;
            }
            addPart(headerText, body, contentStart, contentEnd, defaultCharset);
            pos = nextDelimiter;
        }
    }

    private void addPart(String headerText, byte[] body, int start, int end, Charset defaultCharset) {
        String disposition = null;
        String partType = null;
        for (String line : headerText.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-disposition")) {
                disposition = value;
            } else if (name.equals("content-type")) {
                partType = value;
            }
        }
        if (disposition == null) {
            return;
        }
        String field = headerParam(disposition, "name");
        if (field == null) {
            return;
        }
        String fileName = headerParam(disposition, "filename");
        byte[] content = new byte[Math.max(0, end - start)];
        System.arraycopy(body, start, content, 0, content.length);
        if (fileName != null) {
            if (content.length == 0 && fileName.isEmpty()) {
                return;
            }
            files.put(field, new FilePart(field, fileName, partType == null ? "application/octet-stream" : partType,
                    content));
        } else {
            Charset cs = partType == null ? defaultCharset : charsetOf(partType, defaultCharset);
            values.put(field, new String(content, cs));
        }
    }

    private static Charset charsetOf(String contentType, Charset fallback) {
        String cs = headerParam(contentType, "charset");
        if (cs == null) {
            return fallback;
        }
        try {
            return Charset.forName(cs);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The value of a ";"-separated parameter in a header value (quotes removed), or null. */
    static String headerParam(String headerValue, String param) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < headerValue.length(); i++) {
            char c = headerValue.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                current.append(c);
            } else if (c == '\\' && quoted && i + 1 < headerValue.length()) {
                current.append(c).append(headerValue.charAt(++i));
            } else if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            if (!key.equalsIgnoreCase(param)) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            return value;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Reads a whole stream (used for request bodies). */
    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
