// Replacement for the city's REST API, used by tests and the start example: the server itself.
// It binds 127.0.0.1 on a free port (JDK com.sun.net.httpserver) and serves
//   /api/2.0/<endpoint>[/]              the city's API (ApiEndpoints), GET or POST
//   /maps/api/place/autocomplete/json   Google Places autocomplete (GoogleServices)
//   /maps/api/geocode/json              Google Geocoding (GoogleServices); geocoder-java reaches it
//                                       as an HTTP proxy, so the request line then carries an
//                                       absolute URI: only its path is used for routing
//   /images/<name>                      uploaded photos and the seed's generated pictures
//   /pages/<name>                       the seed's web pages (web widgets, announcements)
//   /files/<name>                       the seed's files (a PDF)
//   /requests/<id>                      a plain page for a request (the link the app shares;
//                                       /requests/view/<id>, a notification's route, too)
// Usage:
//   ApiServer server = ApiServer.start();   // seed from stubs/server/seed.json (see locateSeed)
//   server.install();                        // api.url, places.url, http.proxyHost/Port
//   ...
//   server.stop();                           // also undoes install()
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.Entities.ApiCall;
import stubserver.Entities.Comment;
import stubserver.Entities.Notification;
import stubserver.Entities.PasswordReset;
import stubserver.Entities.Petition;
import stubserver.Entities.ServiceRequest;
import stubserver.Entities.StoredFile;
import stubserver.Entities.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiServer {

    /** System property naming the seed file to use instead of the default one. */
    public static final String SEED_PROPERTY = "stubserver.seed";

    private static final String[] INSTALLED_PROPERTIES = {"api.url", "places.url", "http.proxyHost",
        "http.proxyPort"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final String origin;
    private final CityState state;
    private final ApiEndpoints api;
    private final GoogleServices google;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private Map<String, String> savedProperties;

    private ApiServer(HttpServer http, String origin, String seedText) {
        this.http = http;
        this.origin = origin;
        this.state = new CityState(origin);
        state.loadSeed(seedText);
        this.api = new ApiEndpoints(state);
        this.google = new GoogleServices(state);
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // =====================================================================================
    // Starting and stopping
    // =====================================================================================

    /** Starts a server on 127.0.0.1 with a free port, seeded from {@link #locateSeed()}. */
    public static ApiServer start() {
        return start(locateSeed());
    }

    /** Starts a server on 127.0.0.1 with a free port, seeded from the given seed.json. */
    public static ApiServer start(Path seedFile) {
        String text;
        try {
            text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed file " + seedFile, e);
        }
        return startWithSeed(text);
    }

    /** Starts a server seeded from seed.json text (a "{base}" in it becomes the server's origin). */
    public static ApiServer startWithSeed(String seedText) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String origin = "http://127.0.0.1:" + http.getAddress().getPort();
            try {
                return new ApiServer(http, origin, seedText);
            } catch (RuntimeException e) {
                http.stop(0);
                throw e;
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1", e);
        }
    }

    /**
     * The seed file: the system property {@value #SEED_PROPERTY} if set; else
     * stubs/server/seed.json found from the working directory or one of its parents; else the
     * class-path resource /stubserver/seed.json copied to a temporary file.
     */
    public static Path locateSeed() {
        String property = System.getProperty(SEED_PROPERTY);
        if (property != null && !property.trim().isEmpty()) {
            return Paths.get(property.trim());
        }
        Path dir = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs").resolve("server").resolve("seed.json");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in != null) {
                Path tmp = Files.createTempFile("stubserver-seed", ".json");
                tmp.toFile().deleteOnExit();
                Files.write(tmp, Params.readAll(in));
                return tmp;
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed resource", e);
        }
        throw new IllegalStateException("seed.json not found: set -D" + SEED_PROPERTY
                + "=<path> or run from the project directory");
    }

    /** "http://127.0.0.1:&lt;port&gt;/api/2.0/" */
    public String baseUrl() {
        return origin + "/api/2.0/";
    }

    /** The Places autocomplete address on this server (same path as Google's). */
    public String placesUrl() {
        return origin + "/maps/api/place/autocomplete/json";
    }

    /** "http://127.0.0.1:&lt;port&gt;" */
    public String origin() {
        return origin;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Sets the JVM system properties the app reads: api.url (= baseUrl()), places.url
     * (= placesUrl()), and http.proxyHost=127.0.0.1 / http.proxyPort=port so that geocoder-java's
     * plain-HTTP requests to maps.googleapis.com arrive here (loopback addresses stay direct).
     * The previous values are restored by uninstall() or stop().
     */
    public synchronized ApiServer install() {
        if (savedProperties == null) {
            savedProperties = new LinkedHashMap<>();
            for (String key : INSTALLED_PROPERTIES) {
                savedProperties.put(key, System.getProperty(key));
            }
        }
        System.setProperty("api.url", baseUrl());
        System.setProperty("places.url", placesUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    /** Restores the system properties install() changed. */
    public synchronized void uninstall() {
        if (savedProperties == null) {
            return;
        }
        for (Map.Entry<String, String> e : savedProperties.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        savedProperties = null;
    }

    /** Stops the server and undoes install(). */
    public void stop() {
        uninstall();
        http.stop(0);
        pool.shutdownNow();
    }

    // =====================================================================================
    // Acting as the city's staff (no app call exists for these)
    // =====================================================================================

    /**
     * Sets a request's status ("Submitted", "Received", "In Progress", "Completed", "Other"; any
     * case, "_" or "-" for spaces) as the city would. The owner and the followers get a status
     * notification (type 2). Unknown request or status: IllegalArgumentException.
     */
    public void setRequestStatus(int requestId, String status) {
        synchronized (state) {
            state.changeStatus(requireRequest(requestId), status, 0, System.currentTimeMillis());
        }
    }

    /** Adds a comment by the seed's staff user; the owner and followers get a notification (type 1). */
    public Comment addStaffComment(int requestId, String text) {
        synchronized (state) {
            User staff = state.users.get(state.staffUserId);
            return state.addComment(requireRequest(requestId), staff, text, null, System.currentTimeMillis());
        }
    }

    /** Adds a comment by the user with that e-mail (as another resident would); notifies as above. */
    public Comment addCommentAs(String email, int requestId, String text) {
        synchronized (state) {
            User u = state.userByEmail(email);
            if (u == null) {
                throw new IllegalArgumentException("no user " + email);
            }
            return state.addComment(requireRequest(requestId), u, text, null, System.currentTimeMillis());
        }
    }

    /** Publishes an announcement (notification type 3, shown to everybody; the app opens the url). */
    public Notification addAnnouncement(String title, String message, String url) {
        return state.addAnnouncement(title, message, url, System.currentTimeMillis());
    }

    /** Sets the city's website (city_view "website"); "" makes the app offer the petition instead. */
    public void setCityWebsite(String url) {
        synchronized (state) {
            state.city.addProperty("website", url == null ? "" : url);
        }
    }

    /** A fresh api key for the user with that e-mail, as if the user had logged in. */
    public String issueApiKey(String email) {
        synchronized (state) {
            User u = state.userByEmail(email);
            if (u == null) {
                throw new IllegalArgumentException("no user " + email);
            }
            return state.issueKey(u);
        }
    }

    /** Ends the session of that api key as the city would (an expired key): later calls with it get "Invalid api key". */
    public boolean revokeApiKey(String apiKey) {
        return state.revokeKey(apiKey);
    }

    private ServiceRequest requireRequest(int requestId) {
        ServiceRequest r = state.requests.get(requestId);
        if (r == null) {
            throw new IllegalArgumentException("no request " + requestId);
        }
        return r;
    }

    // =====================================================================================
    // Inspecting state (live objects; read them, change them through the methods above)
    // =====================================================================================

    public List<ServiceRequest> requests() {
        return state.snapshot(state.requests.values());
    }

    public ServiceRequest request(int requestId) {
        synchronized (state) {
            return state.requests.get(requestId);
        }
    }

    public List<User> users() {
        return state.snapshot(state.users.values());
    }

    public User user(String email) {
        return state.userByEmail(email);
    }

    /** The user an api key belongs to, or null (e.g. after user_logout). */
    public User userForApiKey(String apiKey) {
        return state.userForKey(apiKey);
    }

    public List<Comment> comments(int requestId) {
        return state.commentsOf(requestId);
    }

    /** The notifications the user with that e-mail sees (own ones and announcements), newest first. */
    public List<Notification> notificationsFor(String email) {
        synchronized (state) {
            User u = state.userByEmail(email);
            if (u == null) {
                throw new IllegalArgumentException("no user " + email);
            }
            return state.notificationsFor(u);
        }
    }

    public List<Petition> petitions() {
        return state.snapshot(state.petitions);
    }

    public List<PasswordReset> passwordResets() {
        return state.snapshot(state.passwordResets);
    }

    /** Every API call received so far (passwords masked), oldest first. */
    public List<ApiCall> calls() {
        return state.snapshot(state.calls);
    }

    /** The API calls made to one endpoint, oldest first. */
    public List<ApiCall> calls(String endpoint) {
        List<ApiCall> list = new ArrayList<>();
        for (ApiCall c : calls()) {
            if (c.endpoint.equals(endpoint)) {
                list.add(c);
            }
        }
        return list;
    }

    /** An image served under /images/ (uploads and generated pictures), or null. */
    public StoredFile image(String name) {
        synchronized (state) {
            return state.images.get(name);
        }
    }

    public List<StoredFile> images() {
        return state.snapshot(state.images.values());
    }

    // =====================================================================================
    // HTTP
    // =====================================================================================

    private static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private Reply json(int code, JsonObject o) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int code, String page) {
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = Params.readAll(ex.getRequestBody());
            URI uri = ex.getRequestURI(); // absolute when we are used as a proxy: only the path counts
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Params params = Params.parse(uri.getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            reply = route(ex.getRequestMethod(), path, params);
        } catch (RuntimeException e) {
            reply = json(500, ApiEndpoints.envelope("error", "Server error: " + e, 500, "Internal Server Error",
                    null));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, Params params) {
        if (path.startsWith("/api/2.0/")) {
            String endpoint = path.substring("/api/2.0/".length()).replaceAll("^/+|/+$", "");
            if (!api.knows(endpoint)) {
                return json(404, ApiEndpoints.envelope("error", "Unknown endpoint " + endpoint, 404, "Not Found",
                        null));
            }
            return json(200, api.handle(method, endpoint, params));
        }
        if (path.equals("/maps/api/place/autocomplete/json")) {
            return json(200, google.autocomplete(params));
        }
        if (path.equals("/maps/api/geocode/json")) {
            return json(200, google.geocode(params));
        }
        if (path.startsWith("/images/")) {
            StoredFile f = image(path.substring("/images/".length()));
            return f == null ? notFound() : new Reply(200, f.contentType, f.bytes());
        }
        if (path.startsWith("/pages/")) {
            String page;
            synchronized (state) {
                page = state.pages.get(path.substring("/pages/".length()));
            }
            return page == null ? notFound() : html(200, page);
        }
        if (path.startsWith("/files/")) {
            StoredFile f;
            synchronized (state) {
                f = state.files.get(path.substring("/files/".length()));
            }
            return f == null ? notFound() : new Reply(200, f.contentType, f.bytes());
        }
        if (path.startsWith("/requests/")) {
            String id = path.replaceAll("/+$", "");
            return requestPage(id.substring(id.lastIndexOf('/') + 1));
        }
        return notFound();
    }

    private static Reply notFound() {
        return html(404, "<!DOCTYPE html><html><body><h1>Not found</h1></body></html>");
    }

    private Reply requestPage(String idText) {
        synchronized (state) {
            ServiceRequest r;
            try {
                r = state.requests.get(Integer.parseInt(idText));
            } catch (NumberFormatException e) {
                r = null;
            }
            if (r == null || !r.visible) {
                return notFound();
            }
            StringBuilder b = new StringBuilder();
            b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(Media.html(state.cityName + " request #" + r.id)).append("</title></head><body>")
                    .append("<h1>").append(Media.html(r.title)).append("</h1>")
                    .append("<p>Status: ").append(Media.html(r.status)).append("</p>")
                    .append("<p>").append(Media.html(r.address + " " + r.location() + " " + r.zipcode)).append("</p>")
                    .append("<p>").append(Media.html(r.description)).append("</p>");
            if (r.imageName != null) {
                b.append("<img src=\"").append(state.imageUrl(r.imageName)).append("\" alt=\"photo\">");
            }
            for (Comment c : state.commentsOf(r.id)) {
                b.append("<p><b>").append(Media.html(state.displayName(c.userId))).append(":</b> ")
                        .append(Media.html(c.text)).append("</p>");
            }
            b.append("</body></html>");
            return html(200, b.toString());
        }
    }
}
