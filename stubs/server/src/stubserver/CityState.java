// Replacement for the city's REST API, used by tests and the start example: everything the server
// knows — the city and its request types, widgets and street addresses (from seed.json), and the
// users, api keys, requests, comments, notifications, petitions and uploaded files that change with
// each call. Every change goes through the methods here, which also make the notifications that
// events cause. All public entry points synchronize on this object.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.Entities.Address;
import stubserver.Entities.ApiCall;
import stubserver.Entities.Comment;
import stubserver.Entities.CustomValue;
import stubserver.Entities.Notification;
import stubserver.Entities.PasswordReset;
import stubserver.Entities.Petition;
import stubserver.Entities.ServiceRequest;
import stubserver.Entities.StoredFile;
import stubserver.Entities.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CityState {

    static final long DAY = 24L * 60 * 60 * 1000;

    /** A custom field of a request type. */
    static final class CustomField {
        int id;
        String name;
        String description = "";
        /** "text", "checkbox", "singleselect" or "multiselect". */
        String type;
        boolean required;
        boolean isPublic = true;
        double order;
        final List<Option> options = new ArrayList<>();
    }

    static final class Option {
        int id;
        String name;
        String description = "";
    }

    /** A request type of the city, with the seed's JSON kept for the city_view reply. */
    static final class RequestType {
        int id;
        String name;
        String categoryId;
        /** 1 allows anonymous submission, 0 forbids it, -1 follows the city's setting. */
        int allowAnonymous = -1;
        int requireAddress = 1;
        String addressRequirement = "REQUIRED";
        boolean forcePrivate;
        boolean isSurvey;
        String confirmation = "";
        final List<CustomField> fields = new ArrayList<>();
        JsonObject seed;
    }

    final String origin;
    private final SecureRandom random = new SecureRandom();

    // ---- the city (seed) ----
    JsonObject city;
    int spaceId;
    int clientId;
    String cityName;
    String stateCode;
    String stateName;
    String county;
    String country;
    String countryCode;
    String defaultZip;
    double cityLat;
    double cityLon;
    double south;
    double north;
    double west;
    double east;
    boolean allowAnonymous;
    boolean allowCitizenClosure;
    final List<JsonObject> categories = new ArrayList<>();
    final Map<Integer, RequestType> requestTypes = new LinkedHashMap<>();
    final List<JsonObject> surveyTypes = new ArrayList<>();
    final List<JsonObject> assets = new ArrayList<>();
    final List<JsonObject> widgets = new ArrayList<>();
    final List<Address> addresses = new ArrayList<>();

    // ---- what changes ----
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> apiKeys = new LinkedHashMap<>();
    final Map<Integer, ServiceRequest> requests = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Petition> petitions = new ArrayList<>();
    final List<PasswordReset> passwordResets = new ArrayList<>();
    final List<ApiCall> calls = new ArrayList<>();
    /** Pictures served under /images/. */
    final Map<String, StoredFile> images = new LinkedHashMap<>();
    /** Web pages served under /pages/. */
    final Map<String, String> pages = new LinkedHashMap<>();
    /** Other files served under /files/. */
    final Map<String, StoredFile> files = new LinkedHashMap<>();

    private int nextUserId = 1;
    private int nextRequestId = 1;
    private int nextCommentId = 1;
    private int nextNotificationId = 1;
    private int nextUpload = 1;
    int staffUserId;

    CityState(String origin) {
        this.origin = origin;
    }

    // =====================================================================================
    // Seed
    // =====================================================================================

    /** Loads seed.json text; "{base}" anywhere in it becomes the server's origin. */
    synchronized void loadSeed(String seedText) {
        String text = seedText.replace("{base}", origin);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        long now = System.currentTimeMillis();

        city = root.getAsJsonObject("city");
        spaceId = city.get("space_id").getAsInt();
        clientId = city.get("client_id").getAsInt();
        cityName = str(city, "name", "");
        stateCode = str(city, "state", "");
        stateName = str(city, "state_name", stateCode);
        county = str(city, "county", "");
        country = str(city, "country", "United States");
        countryCode = str(city, "country_code", "US");
        defaultZip = str(city, "zipcode", "");
        cityLat = city.get("latitude").getAsDouble();
        cityLon = city.get("longitude").getAsDouble();
        JsonObject bounds = city.getAsJsonObject("bounds");
        south = bounds.get("south").getAsDouble();
        north = bounds.get("north").getAsDouble();
        west = bounds.get("west").getAsDouble();
        east = bounds.get("east").getAsDouble();
        allowAnonymous = bool(city, "allow_anonymous", true);
        allowCitizenClosure = bool(city, "allow_citizen_closure", true);

        for (JsonElement e : array(root, "images")) {
            JsonObject o = e.getAsJsonObject();
            String name = o.get("name").getAsString();
            int w = o.has("width") ? o.get("width").getAsInt() : 320;
            int h = o.has("height") ? o.get("height").getAsInt() : 240;
            images.put(name, new StoredFile(name, "image/png", Media.placeholderPng(str(o, "colour", "#1F6FB2"), w, h),
                    null));
        }
        for (JsonElement e : array(root, "pages")) {
            JsonObject o = e.getAsJsonObject();
            pages.put(o.get("name").getAsString(), o.get("html").getAsString());
        }
        for (JsonElement e : array(root, "pdf_files")) {
            JsonObject o = e.getAsJsonObject();
            String name = o.get("name").getAsString();
            List<String> lines = new ArrayList<>();
            for (JsonElement l : array(o, "lines")) {
                lines.add(l.getAsString());
            }
            files.put(name, new StoredFile(name, "application/pdf", Media.simplePdf(str(o, "title", name), lines), null));
        }

        for (JsonElement e : array(root, "categories")) {
            categories.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "request_types")) {
            RequestType t = parseType(e.getAsJsonObject());
            requestTypes.put(t.id, t);
        }
        for (JsonElement e : array(root, "survey_types")) {
            surveyTypes.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "assets")) {
            assets.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "widgets")) {
            widgets.add(e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "addresses")) {
            JsonObject o = e.getAsJsonObject();
            Address a = new Address(o.get("street").getAsString(), o.get("lat").getAsDouble(),
                    o.get("lon").getAsDouble(), str(o, "zipcode", defaultZip));
            if (!inCity(a.lat, a.lon)) {
                throw new IllegalArgumentException("seed address outside the city: " + a);
            }
            addresses.add(a);
        }

        for (JsonElement e : array(root, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User(o.get("id").getAsInt());
            u.username = o.get("username").getAsString();
            u.email = o.get("email").getAsString().trim().toLowerCase(Locale.ROOT);
            u.password = str(o, "password", null);
            u.firstname = str(o, "firstname", "");
            u.lastname = str(o, "lastname", "");
            u.phone = str(o, "phone", "");
            u.homeAddress = str(o, "home_address", "");
            u.workAddress = str(o, "work_address", "");
            u.role = str(o, "role", "resident");
            u.imageName = str(o, "image", null);
            u.followsCity = bool(o, "follows_city", true);
            u.dateCreated = now - (long) (num(o, "created_days_ago", 100) * DAY);
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
            if (u.isStaff() && staffUserId == 0) {
                staffUserId = u.id;
            }
        }

        for (JsonElement e : array(root, "requests")) {
            JsonObject o = e.getAsJsonObject();
            ServiceRequest r = new ServiceRequest(o.get("id").getAsInt());
            r.requestTypeId = o.get("request_type_id").getAsInt();
            RequestType type = requestTypes.get(r.requestTypeId);
            if (type == null) {
                throw new IllegalArgumentException("seed request " + r.id + " has an unknown type");
            }
            String owner = str(o, "user", null);
            r.userId = owner == null ? 0 : userByEmail(owner).id;
            r.title = str(o, "title", type.name);
            r.description = str(o, "description", "");
            r.address = o.get("address").getAsString();
            Address a = addressByStreet(r.address);
            if (a == null && !(o.has("lat") && o.has("lon"))) {
                throw new IllegalArgumentException("seed request " + r.id + ": address not among the seed "
                        + "addresses and no lat/lon given");
            }
            r.lat = o.has("lat") ? o.get("lat").getAsDouble() : a.lat;
            r.lon = o.has("lon") ? o.get("lon").getAsDouble() : a.lon;
            r.city = cityName;
            r.state = stateCode;
            r.zipcode = a != null ? a.zipcode : defaultZip;
            if (!inCity(r.lat, r.lon)) {
                throw new IllegalArgumentException("seed request outside the city: " + r.id);
            }
            r.status = normaliseStatus(str(o, "status", "Submitted"));
            r.dateCreated = now - (long) (num(o, "created_days_ago", 1) * DAY);
            r.dateUpdated = r.dateCreated;
            r.visible = !bool(o, "private", false);
            r.imageName = str(o, "image", null);
            if (o.has("custom_values")) {
                for (Map.Entry<String, JsonElement> cv : o.getAsJsonObject("custom_values").entrySet()) {
                    int fieldId = Integer.parseInt(cv.getKey());
                    r.customValues.put(fieldId, new CustomValue(fieldId, cv.getValue().getAsString()));
                }
            }
            for (JsonElement f : array(o, "followers")) {
                r.followers.add(userByEmail(f.getAsString()).id);
            }
            requests.put(r.id, r);
            nextRequestId = Math.max(nextRequestId, r.id + 1);
        }

        // Seed comments go through the same path as new ones, so they make notifications too.
        for (JsonElement e : array(root, "comments")) {
            JsonObject o = e.getAsJsonObject();
            ServiceRequest r = requests.get(o.get("request_id").getAsInt());
            User u = userByEmail(o.get("user").getAsString());
            long when = now - (long) (num(o, "created_days_ago", 1) * DAY);
            addComment(r, u, o.get("text").getAsString(), str(o, "image", null), when);
        }
        for (JsonElement e : array(root, "announcements")) {
            JsonObject o = e.getAsJsonObject();
            long when = now - (long) (num(o, "created_days_ago", 0) * DAY);
            addAnnouncement(o.get("title").getAsString(), o.get("message").getAsString(),
                    o.get("route_url").getAsString(), when);
        }
        nextRequestId = Math.max(nextRequestId, 2001);
    }

    private RequestType parseType(JsonObject o) {
        RequestType t = new RequestType();
        t.seed = o;
        t.id = o.get("id").getAsInt();
        t.name = o.get("name").getAsString();
        t.categoryId = o.has("category_id") && !o.get("category_id").isJsonNull() ? o.get("category_id").getAsString()
                : null;
        t.allowAnonymous = o.has("allow_anonymous") ? o.get("allow_anonymous").getAsInt() : -1;
        t.requireAddress = o.has("require_address") ? o.get("require_address").getAsInt() : 1;
        t.addressRequirement = str(o, "address_requirement", "REQUIRED");
        t.forcePrivate = "1".equals(str(o, "force_private", "0"));
        t.isSurvey = bool(o, "is_survey", false);
        t.confirmation = str(o, "confirmation", "");
        for (JsonElement fe : array(o, "custom_fields")) {
            JsonObject fo = fe.getAsJsonObject();
            CustomField f = new CustomField();
            f.id = fo.get("id").getAsInt();
            f.name = fo.get("name").getAsString();
            f.description = str(fo, "description", "");
            f.type = fo.get("type").getAsString();
            f.required = bool(fo, "required", false);
            f.isPublic = bool(fo, "is_public", true);
            f.order = num(fo, "order", t.fields.size() + 1);
            for (JsonElement oe : array(fo, "options")) {
                JsonObject oo = oe.getAsJsonObject();
                Option opt = new Option();
                opt.id = oo.get("id").getAsInt();
                opt.name = oo.get("name").getAsString();
                opt.description = str(oo, "description", "");
                f.options.add(opt);
            }
            t.fields.add(f);
        }
        return t;
    }

    // =====================================================================================
    // Small helpers
    // =====================================================================================

    static String str(JsonObject o, String key, String fallback) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return fallback;
        }
        return o.get(key).getAsString();
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return fallback;
        }
        JsonElement e = o.get(key);
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        return Params.truthy(e.getAsString());
    }

    static double num(JsonObject o, String key, double fallback) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return fallback;
        }
        return o.get(key).getAsDouble();
    }

    static JsonArray array(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) {
            return new JsonArray();
        }
        return o.getAsJsonArray(key);
    }

    boolean inCity(double lat, double lon) {
        return lat >= south && lat <= north && lon >= west && lon <= east;
    }

    /** The canonical status name for any spelling ("in progress", "IN_PROGRESS"…), or null. */
    static String normaliseStatus(String status) {
        if (status == null) {
            return null;
        }
        String s = status.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        switch (s) {
            case "submitted":
            case "open":
            case "new":
                return "Submitted";
            case "received":
            case "acknowledged":
                return "Received";
            case "in progress":
            case "inprogress":
                return "In Progress";
            case "completed":
            case "complete":
            case "closed":
                return "Completed";
            case "other":
                return "Other";
            default:
                return null;
        }
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = 3958.7613;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    String imageUrl(String imageName) {
        return imageName == null ? "" : origin + "/images/" + imageName;
    }

    String requestUrl(int requestId) {
        return origin + "/requests/" + requestId;
    }

    /** The route_url of a notification about a request: the app reads the id from its fifth or later segment. */
    String notificationRoute(int requestId) {
        return origin + "/requests/view/" + requestId;
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }

    // =====================================================================================
    // Users and api keys
    // =====================================================================================

    synchronized User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        String e = email.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) {
            if (u.email.equals(e)) {
                return u;
            }
        }
        return null;
    }

    synchronized User userByUsername(String username) {
        if (username == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username.trim())) {
                return u;
            }
        }
        return null;
    }

    synchronized User userByFacebookId(String fbId) {
        for (User u : users.values()) {
            if (fbId != null && fbId.equals(u.fbId)) {
                return u;
            }
        }
        return null;
    }

    synchronized User userForKey(String apiKey) {
        if (apiKey == null) {
            return null;
        }
        Integer id = apiKeys.get(apiKey.trim());
        return id == null ? null : users.get(id);
    }

    synchronized String issueKey(User u) {
        String key = newToken();
        apiKeys.put(key, u.id);
        return key;
    }

    synchronized boolean revokeKey(String apiKey) {
        return apiKey != null && apiKeys.remove(apiKey.trim()) != null;
    }

    synchronized User createUser(String username, String email, String password) {
        User u = new User(nextUserId++);
        u.username = username;
        u.email = email.trim().toLowerCase(Locale.ROOT);
        u.password = password;
        u.dateCreated = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    /** A username not yet taken, made from the given base (letters, digits, "_" and "."). */
    synchronized String freeUsername(String base) {
        String b = base == null ? "" : base.replaceAll("[^A-Za-z0-9_.]", "");
        if (b.length() < 3) {
            b = "user" + b;
        }
        String candidate = b;
        int n = 2;
        while (userByUsername(candidate) != null) {
            candidate = b + n++;
        }
        return candidate;
    }

    String displayName(int userId) {
        User u = users.get(userId);
        return u == null ? "" : u.username;
    }

    // =====================================================================================
    // Requests
    // =====================================================================================

    synchronized int nextRequestId() {
        return nextRequestId++;
    }

    synchronized String storeUpload(Params.FilePart part, String prefix) {
        String name = prefix + "-" + (nextUpload++) + Media.extensionFor(part.fileName, part.bytes);
        String type = part.contentType != null && part.contentType.startsWith("image/") ? part.contentType
                : Media.contentTypeFor(name);
        images.put(name, new StoredFile(name, type, part.bytes, part.fileName));
        return name;
    }

    /** Whether the viewer (null = anonymous) may see the request. */
    boolean canSee(ServiceRequest r, User viewer) {
        if (r.visible) {
            return true;
        }
        return viewer != null && (viewer.id == r.userId || viewer.isStaff());
    }

    Address addressByStreet(String street) {
        for (Address a : addresses) {
            if (a.street.equalsIgnoreCase(street.trim())) {
                return a;
            }
        }
        return null;
    }

    /** Recipients of news about a request: the owner and the followers, minus the actor. */
    private List<Integer> audience(ServiceRequest r, int actorId) {
        List<Integer> ids = new ArrayList<>();
        if (r.userId != 0 && r.userId != actorId) {
            ids.add(r.userId);
        }
        for (int f : r.followers) {
            if (f != actorId && !ids.contains(f)) {
                ids.add(f);
            }
        }
        return ids;
    }

    synchronized Comment addComment(ServiceRequest r, User author, String text, String imageName, long when) {
        Comment c = new Comment(nextCommentId++, r.id, author == null ? 0 : author.id, text, imageName, when);
        comments.add(c);
        r.dateUpdated = Math.max(r.dateUpdated, when);
        String who = author == null ? "Someone" : author.username;
        for (int userId : audience(r, author == null ? 0 : author.id)) {
            notifications.add(new Notification(nextNotificationId++, userId, Entities.TYPE_COMMENT,
                    "request_comment", who + " commented on \"" + r.title + "\"", text, notificationRoute(r.id), r.id, when));
        }
        return c;
    }

    /** Changes the status and tells the owner and followers (except the actor, 0 = the city). */
    synchronized void changeStatus(ServiceRequest r, String newStatus, int actorId, long when) {
        String status = normaliseStatus(newStatus);
        if (status == null) {
            throw new IllegalArgumentException("unknown status: " + newStatus);
        }
        if (status.equals(r.status)) {
            return;
        }
        r.status = status;
        r.dateUpdated = when;
        for (int userId : audience(r, actorId)) {
            notifications.add(new Notification(nextNotificationId++, userId, Entities.TYPE_STATUS, "request_status",
                    "Status changed", "\"" + r.title + "\" is now " + status + ".", notificationRoute(r.id), r.id, when));
        }
    }

    synchronized Notification addAnnouncement(String title, String message, String routeUrl, long when) {
        Notification n = new Notification(nextNotificationId++, 0, Entities.TYPE_ANNOUNCEMENT, "announcement", title,
                message, routeUrl, 0, when);
        notifications.add(n);
        return n;
    }

    synchronized List<Comment> commentsOf(int requestId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.requestId == requestId) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.dateCreated != b.dateCreated ? Long.compare(a.dateCreated, b.dateCreated)
                : Integer.compare(a.id, b.id));
        return list;
    }

    /** Notifications a user sees (own ones and announcements), newest first; anonymous: announcements. */
    synchronized List<Notification> notificationsFor(User u) {
        List<Notification> list = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.isAnnouncement() || (u != null && n.userId == u.id)) {
                list.add(n);
            }
        }
        list.sort((a, b) -> a.dateCreated != b.dateCreated ? Long.compare(b.dateCreated, a.dateCreated)
                : Integer.compare(b.id, a.id));
        return list;
    }

    synchronized void logCall(ApiCall call) {
        calls.add(call);
    }

    synchronized <T> List<T> snapshot(java.util.Collection<T> items) {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }
}
