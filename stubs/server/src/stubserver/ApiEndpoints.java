// Replacement for the city's REST API, used by tests and the start example: the API endpoints
// under /api/2.0/. Each one reads the parameters the app sends (query string for GET, multipart
// body for POST; both are accepted everywhere), works on CityState, and answers with the envelope
// the app's JSONParser reads:
//   {"response":{"status":{"type":"success|error|notice","message":..,"code":..,"code_message":..},
//                …payload…}}
// status also holds "error" (the message again) when the type is not "success", and "alerts" (the
// text the app shows) after a saved user_update.
// Errors are answered with HTTP 200 too (the app's HTTP clients never call their listener on an
// HTTP error), with status.type "error" (or "notice") and the message the app shows.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.CityState.CustomField;
import stubserver.CityState.Option;
import stubserver.CityState.RequestType;
import stubserver.Entities.ApiCall;
import stubserver.Entities.Comment;
import stubserver.Entities.CustomValue;
import stubserver.Entities.NotificationSettings;
import stubserver.Entities.Notification;
import stubserver.Entities.PasswordReset;
import stubserver.Entities.Petition;
import stubserver.Entities.ServiceRequest;
import stubserver.Entities.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApiEndpoints {

    /** The exact text the app compares to decide that a login is needed. */
    static final String NO_API_KEY = "Api Key not provided";

    /** An error reply: status.type (usually "error"), code, code_message and the message shown. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String type;
        final int code;
        final String codeMessage;

        ApiError(String type, int code, String codeMessage, String message) {
            super(message);
            this.type = type;
            this.code = code;
            this.codeMessage = codeMessage;
        }
    }

    static ApiError bad(String message) {
        return new ApiError("error", 400, "Bad Request", message);
    }

    static ApiError unauthorized(String message) {
        return new ApiError("error", 401, "Unauthorized", message);
    }

    static ApiError forbidden(String message) {
        return new ApiError("error", 403, "Forbidden", message);
    }

    static ApiError notFound(String message) {
        return new ApiError("error", 404, "Not Found", message);
    }

    static ApiError conflict(String message) {
        return new ApiError("error", 409, "Conflict", message);
    }

    /** A successful reply: message and payload. */
    static final class Result {
        final String type;
        final String message;
        final JsonObject payload;
        /** status.alerts: a text the app shows after a successful save (user_update), or null. */
        String alerts;

        Result(String type, String message, JsonObject payload) {
            this.type = type;
            this.message = message;
            this.payload = payload;
        }
    }

    static Result ok(String message, JsonObject payload) {
        return new Result("success", message, payload);
    }

    private static final List<String> SECRET_PARAMS = Arrays.asList("password", "current_password", "new_password",
            "old_password", "confirm_password", "password_confirmation");

    private final CityState s;

    ApiEndpoints(CityState state) {
        this.s = state;
    }

    /** Whether the endpoint exists. */
    boolean knows(String endpoint) {
        switch (endpoint) {
            case "city_view":
            case "widgets_list":
            case "cities_list":
            case "city_signup":
            case "user_login":
            case "user_register":
            case "user_fb_login":
            case "user_view":
            case "user_update":
            case "user_change_password":
            case "user_forgot_password":
            case "user_logout":
            case "user_sync_notifications":
            case "requests_list":
            case "request_view":
            case "request_submit":
            case "request_follow":
            case "request_flag":
            case "request_private":
            case "request_close":
            case "comments_list":
            case "comment_submit":
                return true;
            default:
                return false;
        }
    }

    /** Runs one call and returns the whole reply document. */
    JsonObject handle(String method, String endpoint, Params p) {
        JsonObject reply;
        String resultType;
        synchronized (s) {
            try {
                Result r = dispatch(endpoint, p);
                reply = envelope(r.type, r.message, 200, "OK", r.payload);
                if (r.alerts != null) {
                    reply.getAsJsonObject("response").getAsJsonObject("status").addProperty("alerts", r.alerts);
                }
                resultType = r.type;
            } catch (ApiError e) {
                reply = envelope(e.type, e.getMessage(), e.code, e.codeMessage, null);
                resultType = e.type;
            }
            Map<String, String> logged = new LinkedHashMap<>(p.values());
            for (String secret : SECRET_PARAMS) {
                if (logged.containsKey(secret)) {
                    logged.put(secret, "***");
                }
            }
            s.logCall(new ApiCall(method, endpoint, logged, p.fileFields(), resultType, System.currentTimeMillis()));
        }
        return reply;
    }

    static JsonObject envelope(String type, String message, int code, String codeMessage, JsonObject payload) {
        JsonObject status = new JsonObject();
        status.addProperty("type", type);
        status.addProperty("message", message);
        status.addProperty("code", code);
        status.addProperty("code_message", codeMessage);
        if (!"success".equals(type)) {
            status.addProperty("error", message);
        }
        JsonObject response = new JsonObject();
        response.add("status", status);
        if (payload != null) {
            for (Map.Entry<String, JsonElement> e : payload.entrySet()) {
                if (e.getKey().equals("status")) {
                    throw new IllegalStateException("a payload may not use the key \"status\"");
                }
                response.add(e.getKey(), e.getValue());
            }
        }
        JsonObject root = new JsonObject();
        root.add("response", response);
        return root;
    }

    private Result dispatch(String endpoint, Params p) {
        switch (endpoint) {
            case "city_view":
                return cityView(p);
            case "widgets_list":
                return widgetsList(p);
            case "cities_list":
                return citiesList(p);
            case "city_signup":
                return citySignup(p);
            case "user_login":
                return userLogin(p);
            case "user_register":
                return userRegister(p);
            case "user_fb_login":
                return userFbLogin(p);
            case "user_view":
                return userView(p);
            case "user_update":
                return userUpdate(p);
            case "user_change_password":
                return userChangePassword(p);
            case "user_forgot_password":
                return userForgotPassword(p);
            case "user_logout":
                return userLogout(p);
            case "user_sync_notifications":
                return userSyncNotifications(p);
            case "requests_list":
                return requestsList(p);
            case "request_view":
                return requestView(p);
            case "request_submit":
                return requestSubmit(p);
            case "request_follow":
                return requestFollow(p);
            case "request_flag":
                return requestFlag(p);
            case "request_private":
                return requestPrivate(p);
            case "request_close":
                return requestClose(p);
            case "comments_list":
                return commentsList(p);
            case "comment_submit":
                return commentSubmit(p);
            default:
                throw notFound("Unknown endpoint " + endpoint);
        }
    }

    // =====================================================================================
    // Authentication helpers
    // =====================================================================================

    /** The user of the api_key; "Api Key not provided" without one, "Invalid api key" if unknown. */
    private User requireUser(Params p) {
        if (!p.has("api_key")) {
            throw unauthorized(NO_API_KEY);
        }
        User u = s.userForKey(p.text("api_key"));
        if (u == null) {
            throw unauthorized("Invalid api key");
        }
        return u;
    }

    /** The user of the api_key, or null when none is given or it is not (any longer) valid. */
    private User optionalUser(Params p) {
        return p.has("api_key") ? s.userForKey(p.text("api_key")) : null;
    }

    private ServiceRequest visibleRequest(Params p, User viewer) {
        Integer id = p.integer("request_id");
        if (id == null) {
            throw bad("request_id is required");
        }
        ServiceRequest r = s.requests.get(id);
        if (r == null) {
            throw notFound("Request not found");
        }
        if (!s.canSee(r, viewer)) {
            throw forbidden("This request is private");
        }
        return r;
    }

    // =====================================================================================
    // City
    // =====================================================================================

    private Result cityView(Params p) {
        Integer space = p.integer("space_id");
        if (space == null) {
            throw bad("space_id is required");
        }
        if (space != s.spaceId) {
            throw notFound("Unknown space_id " + space);
        }
        User viewer = optionalUser(p);
        JsonObject c = s.city;
        JsonObject out = new JsonObject();
        out.addProperty("client_id", s.clientId);
        out.addProperty("space_id", s.spaceId);
        out.addProperty("name", s.cityName);
        out.addProperty("app_name", CityState.str(c, "app_name", ""));
        out.addProperty("state", s.stateCode);
        out.addProperty("logo", CityState.str(c, "logo", ""));
        out.addProperty("skyline", CityState.str(c, "skyline", ""));
        out.addProperty("latitude", s.cityLat);
        out.addProperty("longitude", s.cityLon);
        int completed = 0;
        for (ServiceRequest r : s.requests.values()) {
            if ("Completed".equals(r.status)) {
                completed++;
            }
        }
        out.addProperty("submitted_requests", s.requests.size());
        out.addProperty("completed_requests", completed);
        out.addProperty("color", CityState.str(c, "color", "1F6FB2"));
        out.addProperty("allow_anonymous", s.allowAnonymous);
        out.addProperty("allow_citizen_closure", s.allowCitizenClosure);
        for (String key : new String[] {"about_text", "office_address", "office_phone", "office_state",
                "office_zipcode", "tagline", "terms_and_conditions", "website", "url_facebook", "url_twitter"}) {
            out.addProperty(key, CityState.str(c, key, ""));
        }
        out.addProperty("user_is_following", viewer == null ? 0 : (viewer.followsCity ? 1 : -1));

        JsonObject data = new JsonObject();
        JsonArray types = new JsonArray();
        for (RequestType t : s.requestTypes.values()) {
            JsonObject w = new JsonObject();
            w.add("request_type", typeJson(t));
            types.add(w);
        }
        data.add("request_types", types);
        JsonArray categories = new JsonArray();
        for (JsonObject cat : s.categories) {
            JsonObject o = new JsonObject();
            o.addProperty("id", cat.get("id").getAsInt());
            o.addProperty("client_id", s.clientId);
            o.addProperty("name", cat.get("name").getAsString());
            o.addProperty("description", CityState.str(cat, "description", ""));
            o.addProperty("image", CityState.str(cat, "image", ""));
            o.addProperty("gov_creator", CityState.str(cat, "gov_creator", "0"));
            String parent = CityState.str(cat, "parent", null);
            if (parent == null) {
                o.add("parent", JsonNull.INSTANCE);
            } else {
                o.addProperty("parent", parent);
            }
            o.addProperty("date_created", CityState.str(cat, "date_created", ""));
            JsonObject w = new JsonObject();
            w.add("category", o);
            categories.add(w);
        }
        data.add("categories", categories);
        JsonArray surveys = new JsonArray();
        for (JsonObject survey : s.surveyTypes) {
            JsonObject w = new JsonObject();
            w.add("request_type", survey.deepCopy());
            surveys.add(w);
        }
        data.add("survey_types", surveys);
        JsonArray assets = new JsonArray();
        for (JsonObject asset : s.assets) {
            JsonObject o = new JsonObject();
            o.addProperty("id", asset.get("id").getAsString());
            o.addProperty("name", CityState.str(asset, "name", ""));
            o.addProperty("description", CityState.str(asset, "description", ""));
            o.addProperty("geodata_id", CityState.str(asset, "geodata_id", ""));
            o.addProperty("client_id", String.valueOf(s.clientId));
            o.addProperty("date_created", CityState.str(asset, "date_created", ""));
            JsonElement geo = asset.get("geojson");
            o.addProperty("geojson", geo == null || geo.isJsonNull() ? "" : geo.isJsonPrimitive() ? geo.getAsString()
                    : geo.toString());
            JsonObject w = new JsonObject();
            w.add("asset", o);
            assets.add(w);
        }
        data.add("assets", assets);
        data.addProperty("client_id", s.clientId);
        out.add("request_types", data);
        return ok("City loaded", out);
    }

    private JsonObject typeJson(RequestType t) {
        JsonObject seed = t.seed;
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("client_id", s.clientId);
        o.addProperty("space_id", s.spaceId);
        o.addProperty("name", t.name);
        o.addProperty("description", CityState.str(seed, "description", ""));
        o.addProperty("image", CityState.str(seed, "image", ""));
        if (t.categoryId == null) {
            o.add("category_id", JsonNull.INSTANCE);
        } else {
            o.addProperty("category_id", t.categoryId);
        }
        o.addProperty("asset_id", (int) CityState.num(seed, "asset_id", 0));
        o.addProperty("confirmation", t.confirmation);
        o.addProperty("disable_description", CityState.str(seed, "disable_description", "0"));
        o.addProperty("disable_title", CityState.str(seed, "disable_title", "0"));
        o.addProperty("force_private", t.forcePrivate ? "1" : "0");
        // Both spellings: RequestTypeVO.hasCustomField has been read under either name.
        o.addProperty("has_custom_fields", !t.fields.isEmpty());
        o.addProperty("hasCustomField", !t.fields.isEmpty());
        o.addProperty("is_public", (int) CityState.num(seed, "is_public", 1));
        o.addProperty("is_survey", t.isSurvey);
        o.addProperty("require_address", t.requireAddress);
        o.addProperty("order", CityState.num(seed, "order", t.id));
        o.addProperty("allow_anonymous", t.allowAnonymous);
        o.addProperty("address_requirement", t.addressRequirement);
        JsonArray fields = new JsonArray();
        for (CustomField f : t.fields) {
            JsonObject fo = new JsonObject();
            fo.addProperty("id", f.id);
            fo.addProperty("name", f.name);
            fo.addProperty("description", f.description);
            fo.addProperty("type", f.type);
            fo.addProperty("required", f.required);
            fo.addProperty("is_public", f.isPublic);
            fo.addProperty("value", "");
            fo.addProperty("order", (int) Math.round(f.order));
            fo.addProperty("request_type_id", t.id);
            JsonArray options = new JsonArray();
            for (Option opt : f.options) {
                JsonObject oo = new JsonObject();
                oo.addProperty("id", opt.id);
                oo.addProperty("name", opt.name);
                oo.addProperty("description", opt.description);
                oo.addProperty("custom_field_id", f.id);
                JsonObject ow = new JsonObject();
                ow.add("option", oo);
                options.add(ow);
            }
            fo.add("options", options);
            JsonObject fw = new JsonObject();
            fw.add("custom_field", fo);
            fields.add(fw);
        }
        o.add("custom_fields", fields);
        return o;
    }

    private Result widgetsList(Params p) {
        Integer client = p.integer("client_id");
        if (client == null) {
            throw bad("client_id is required");
        }
        if (client != s.clientId) {
            throw notFound("Unknown client_id " + client);
        }
        JsonArray list = new JsonArray();
        for (JsonObject w : s.widgets) {
            JsonObject o = new JsonObject();
            o.addProperty("id", w.get("id").getAsInt());
            o.addProperty("client_id", s.clientId);
            o.addProperty("name", w.get("name").getAsString());
            o.addProperty("description", CityState.str(w, "description", ""));
            o.addProperty("logo", CityState.str(w, "logo", "request"));
            String url = CityState.str(w, "url", null);
            if (url != null) {
                o.addProperty("url", url);
            }
            o.addProperty("is_active_mobile", (int) CityState.num(w, "is_active_mobile", 1));
            o.addProperty("widget_type_id", w.get("widget_type_id").getAsInt());
            JsonArray fields = new JsonArray();
            for (JsonElement fe : CityState.array(w, "fields")) {
                JsonObject f = fe.getAsJsonObject();
                JsonObject fo = new JsonObject();
                fo.addProperty("id", f.get("id").getAsInt());
                fo.addProperty("name", f.get("name").getAsString());
                fo.addProperty("value", CityState.str(f, "value", ""));
                fo.addProperty("widget_id", w.get("id").getAsInt());
                JsonObject fw = new JsonObject();
                fw.add("field", fo);
                fields.add(fw);
            }
            o.add("fields", fields);
            JsonObject wrap = new JsonObject();
            wrap.add("widget", o);
            list.add(wrap);
        }
        JsonObject out = new JsonObject();
        out.add("widgets", list);
        return ok(list.size() + " widgets", out);
    }

    private Result citiesList(Params p) {
        Double lat = p.decimal("lat");
        Double lon = p.decimal("lon");
        boolean hasPoint = lat != null && lon != null && !(lat == 0 && lon == 0);
        boolean match;
        if (hasPoint) {
            match = s.inCity(lat, lon);
        } else if (p.has("city")) {
            String name = p.text("city").toLowerCase(Locale.ROOT);
            String ours = s.cityName.toLowerCase(Locale.ROOT);
            match = name.equals(ours) || name.startsWith(ours + ",") || name.startsWith(ours + " ");
        } else {
            match = true; // no filter: every city the server serves
        }
        JsonArray cities = new JsonArray();
        if (match) {
            JsonObject c = new JsonObject();
            c.addProperty("id", s.spaceId);
            c.addProperty("space_id", s.spaceId);
            c.addProperty("client_id", s.clientId);
            c.addProperty("name", s.cityName);
            c.addProperty("state", s.stateCode);
            c.addProperty("lat", s.cityLat);
            c.addProperty("lon", s.cityLon);
            if (hasPoint) {
                c.addProperty("distance", round2(CityState.miles(lat, lon, s.cityLat, s.cityLon)));
            }
            JsonObject w = new JsonObject();
            w.add("city", c);
            cities.add(w);
        }
        JsonObject out = new JsonObject();
        out.add("cities", cities);
        return ok(match ? "1 city found" : "No city found", out);
    }

    private Result citySignup(Params p) {
        Integer space = p.integer("space_id");
        if (space == null) {
            throw bad("space_id is required");
        }
        if (space != s.spaceId) {
            throw notFound("Unknown space_id " + space);
        }
        User u = requireUser(p);
        for (Petition pe : s.petitions) {
            if (pe.userId == u.id && pe.spaceId == space) {
                return new Result("notice", "You have already signed the petition for " + s.cityName
                        + ". Thank you!", petitionPayload(space));
            }
        }
        s.petitions.add(new Petition(u.id, space, System.currentTimeMillis()));
        return ok("Thank you! Your petition for " + s.cityName + " has been recorded.", petitionPayload(space));
    }

    private JsonObject petitionPayload(int space) {
        int count = 0;
        for (Petition pe : s.petitions) {
            if (pe.spaceId == space) {
                count++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("space_id", space);
        out.addProperty("petition_count", count);
        return out;
    }

    // =====================================================================================
    // Users
    // =====================================================================================

    private JsonArray cityFollows(User u) {
        JsonArray a = new JsonArray();
        if (u != null && u.followsCity) {
            JsonObject o = new JsonObject();
            o.addProperty("city_follow", s.spaceId);
            a.add(o);
        }
        return a;
    }

    private JsonObject loginPayload(User u, String key) {
        JsonObject out = new JsonObject();
        out.addProperty("api_key", key);
        out.addProperty("user_id", u.id);
        out.addProperty("username", u.username);
        out.addProperty("email", u.email);
        out.addProperty("firstname", u.firstname);
        out.addProperty("lastname", u.lastname);
        out.add("city_follows", cityFollows(u));
        return out;
    }

    private void rememberDevice(User u, Params p) {
        if (p.has("device_token")) {
            u.deviceTokens.add(p.text("device_token"));
        }
    }

    private static boolean emailLooksValid(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Result userLogin(Params p) {
        String email = p.text("email");
        String password = p.get("password");
        if (email.isEmpty() || password == null || password.isEmpty()) {
            throw bad("Email and password are required");
        }
        User u = s.userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw unauthorized("Invalid email or password");
        }
        rememberDevice(u, p);
        return ok("Logged in", loginPayload(u, s.issueKey(u)));
    }

    private Result userRegister(Params p) {
        String username = p.text("username");
        String email = p.text("email");
        String password = p.get("password");
        if (username.isEmpty() || email.isEmpty() || password == null || password.isEmpty()) {
            throw bad("Username, email and password are required");
        }
        if (username.length() > 50 || username.contains(" ")) {
            throw bad("A username may not contain spaces and may have up to 50 characters");
        }
        if (!emailLooksValid(email)) {
            throw bad("Please enter a valid email address");
        }
        if (password.length() < 6) {
            throw bad("The password must be at least 6 characters long");
        }
        if (s.userByEmail(email) != null) {
            throw conflict("An account with this email address already exists");
        }
        if (s.userByUsername(username) != null) {
            throw conflict("This username is already taken");
        }
        User u = s.createUser(username, email, password);
        Integer space = p.integer("space_id");
        u.followsCity = space == null || space == s.spaceId;
        rememberDevice(u, p);
        return ok("Your account has been created", loginPayload(u, s.issueKey(u)));
    }

    private Result userFbLogin(Params p) {
        String raw = p.text("jsonData");
        if (raw.isEmpty()) {
            throw bad("jsonData is required");
        }
        JsonObject fb;
        try {
            String json = raw.startsWith("{") ? raw : Params.decode(raw);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            fb = root.has("fb_user") ? root.getAsJsonObject("fb_user") : root;
        } catch (RuntimeException e) {
            throw bad("jsonData is not valid JSON");
        }
        String fbId = CityState.str(fb, "id", "").trim();
        if (fbId.isEmpty()) {
            throw bad("The Facebook user has no id");
        }
        String email = CityState.str(fb, "email", "").trim();
        String first = CityState.str(fb, "first_name", "").trim();
        String last = CityState.str(fb, "last_name", "").trim();
        boolean created = false;
        User u = s.userByFacebookId(fbId);
        if (u == null && !email.isEmpty()) {
            u = s.userByEmail(email);
            if (u != null) {
                u.fbId = fbId; // link the existing account
            }
        }
        if (u == null) {
            String mail = email.isEmpty() ? "fb" + fbId + "@facebook.example" : email;
            u = s.createUser(s.freeUsername(first + last), mail, null);
            u.fbId = fbId;
            u.firstname = first;
            u.lastname = last;
            Integer space = p.integer("space_id");
            u.followsCity = space == null || space == s.spaceId;
            created = true;
        }
        rememberDevice(u, p);
        JsonObject out = loginPayload(u, s.issueKey(u));
        out.addProperty("new_user", created);
        return ok(created ? "Your account has been created with Facebook" : "Logged in with Facebook", out);
    }

    private JsonObject settingsJson(NotificationSettings n) {
        JsonObject o = new JsonObject();
        o.addProperty("requests_all_changes", n.requestsAllChanges ? "1" : "0");
        o.addProperty("requests_only_completed", n.requestsOnlyCompleted ? "1" : "0");
        o.addProperty("requests_comments", n.requestsComments ? "1" : "0");
        return o;
    }

    private JsonObject profile(User u) {
        JsonObject out = new JsonObject();
        out.addProperty("id", u.id);
        out.addProperty("username", u.username);
        out.addProperty("email", u.email);
        out.addProperty("firstname", u.firstname);
        out.addProperty("lastname", u.lastname);
        out.addProperty("phone", u.phone);
        out.addProperty("home_address", u.homeAddress);
        out.addProperty("work_address", u.workAddress);
        out.addProperty("image", s.imageUrl(u.imageName));
        out.add("emailSettings", settingsJson(u.emailSettings));
        out.add("pushSettings", settingsJson(u.pushSettings));
        out.addProperty("updates_sent", u.updatesSent);
        out.addProperty("email_on_comment", u.emailOnComment ? "1" : "0");
        out.addProperty("date_created", u.dateCreated);
        out.addProperty("is_staff", u.isStaff());
        out.add("city_follows", cityFollows(u));
        return out;
    }

    private Result userView(Params p) {
        return ok("Profile loaded", profile(requireUser(p)));
    }

    /** Reads a settings object (JSON with true/false, 1/0 or "1"/"0"; or "{k=v, …}"). */
    private static void applySettings(NotificationSettings target, String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        try {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                values.put(e.getKey(), e.getValue().isJsonNull() ? "0" : e.getValue().getAsString());
            }
        } catch (RuntimeException e) {
            Matcher m = Pattern.compile("([A-Za-z_]+)\\s*[=:]\\s*\"?([A-Za-z0-9]+)\"?").matcher(text);
            while (m.find()) {
                values.put(m.group(1), m.group(2));
            }
        }
        applySettings(target, values);
    }

    private static void applySettings(NotificationSettings target, Map<String, String> values) {
        if (values.containsKey("requests_all_changes")) {
            target.requestsAllChanges = Params.truthy(values.get("requests_all_changes"));
        }
        if (values.containsKey("requests_only_completed")) {
            target.requestsOnlyCompleted = Params.truthy(values.get("requests_only_completed"));
        }
        if (values.containsKey("requests_comments")) {
            target.requestsComments = Params.truthy(values.get("requests_comments"));
        }
    }

    private Result userUpdate(Params p) {
        User u = requireUser(p);
        // Check everything first, so that a refused update changes nothing.
        String username = p.get("username");
        if (username != null) {
            username = username.trim();
            if (username.isEmpty()) {
                throw bad("The username may not be empty");
            }
            User other = s.userByUsername(username);
            if (other != null && other.id != u.id) {
                throw conflict("This username is already taken");
            }
        }
        String email = p.get("email");
        if (email != null) {
            email = email.trim();
            if (!emailLooksValid(email)) {
                throw bad("Please enter a valid email address");
            }
            User other = s.userByEmail(email);
            if (other != null && other.id != u.id) {
                throw conflict("An account with this email address already exists");
            }
        }
        NotificationSettings push = u.pushSettings.copy();
        NotificationSettings mail = u.emailSettings.copy();
        applySettings(push, p.get("pushSettings"));
        applySettings(mail, p.get("emailSettings"));
        if (p.has("jsonData")) {
            String raw = p.text("jsonData");
            try {
                JsonObject o = JsonParser.parseString(raw.startsWith("{") ? raw : Params.decode(raw))
                        .getAsJsonObject();
                if (o.has("pushSettings")) {
                    applySettings(push, o.get("pushSettings").toString());
                }
                if (o.has("emailSettings")) {
                    applySettings(mail, o.get("emailSettings").toString());
                }
            } catch (RuntimeException e) {
                throw bad("jsonData is not valid JSON");
            }
        }
        String newPassword = p.get("new_password");
        if (newPassword != null) {
            checkPasswordChange(u, p, newPassword);
        }

        if (username != null) {
            u.username = username;
        }
        if (email != null) {
            u.email = email.toLowerCase(Locale.ROOT);
        }
        if (p.get("firstname") != null) {
            u.firstname = p.text("firstname");
        }
        if (p.get("lastname") != null) {
            u.lastname = p.text("lastname");
        }
        if (p.get("phone") != null) {
            u.phone = p.text("phone");
        }
        if (p.get("home_address") != null) {
            u.homeAddress = p.text("home_address");
        }
        if (p.get("work_address") != null) {
            u.workAddress = p.text("work_address");
        }
        if (p.has("updates_sent")) {
            u.updatesSent = p.text("updates_sent");
        }
        if (p.get("email_on_comment") != null) {
            u.emailOnComment = p.flag("email_on_comment");
        }
        copySettings(push, u.pushSettings);
        copySettings(mail, u.emailSettings);
        if (newPassword != null) {
            u.password = newPassword;
        }
        Result saved = ok("Your settings have been saved", profile(u));
        saved.alerts = saved.message;
        return saved;
    }

    private static void copySettings(NotificationSettings from, NotificationSettings to) {
        to.requestsAllChanges = from.requestsAllChanges;
        to.requestsOnlyCompleted = from.requestsOnlyCompleted;
        to.requestsComments = from.requestsComments;
    }

    private static void checkPasswordChange(User u, Params p, String newPassword) {
        String current = p.get("current_password") != null ? p.get("current_password") : p.get("old_password");
        if (u.password != null && (current == null || !u.password.equals(current))) {
            throw unauthorized("The current password is not correct");
        }
        if (newPassword.length() < 6) {
            throw bad("The new password must be at least 6 characters long");
        }
        String confirm = p.get("confirm_password");
        if (confirm != null && !confirm.equals(newPassword)) {
            throw bad("The new passwords do not match");
        }
    }

    private Result userChangePassword(Params p) {
        User u = requireUser(p);
        String newPassword = p.get("new_password") != null ? p.get("new_password") : p.get("password");
        if (newPassword == null || newPassword.isEmpty()) {
            throw bad("new_password is required");
        }
        checkPasswordChange(u, p, newPassword);
        u.password = newPassword;
        JsonObject out = new JsonObject();
        out.addProperty("user_id", u.id);
        return ok("Your password has been changed", out);
    }

    private Result userForgotPassword(Params p) {
        String email = p.text("email");
        if (email.isEmpty()) {
            throw bad("Please enter your email address");
        }
        User u = s.userByEmail(email);
        if (u == null) {
            throw notFound("No account was found for this email address");
        }
        // Nothing is sent from here: the stub only records a PasswordReset with a new token in
        // CityState, although the reply says that instructions were sent.
        s.passwordResets.add(new PasswordReset(u.email, s.newToken(), System.currentTimeMillis()));
        JsonObject out = new JsonObject();
        out.addProperty("email", u.email);
        return ok("Instructions to reset your password have been sent to " + u.email, out);
    }

    private Result userLogout(Params p) {
        User u = null;
        if (p.has("api_key")) {
            u = s.userForKey(p.text("api_key"));
            s.revokeKey(p.text("api_key"));
        }
        if (u != null && p.has("device_token")) {
            u.deviceTokens.remove(p.text("device_token"));
        }
        JsonObject out = new JsonObject();
        out.add("city_follows", cityFollows(u));
        return ok("You have been logged out", out);
    }

    private Result userSyncNotifications(Params p) {
        User u = optionalUser(p);
        List<Notification> list = s.notificationsFor(u);
        int unread = 0;
        for (Notification n : list) {
            if (u == null || n.readTime(u.id) == null) {
                unread++;
            }
        }
        JsonArray array = new JsonArray();
        for (Notification n : list) {
            Long read = u == null ? null : n.readTime(u.id);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("title", n.title);
            o.addProperty("message", n.message);
            o.addProperty("is_read", read != null);
            o.addProperty("archived", "0");
            o.addProperty("type_id", n.typeId);
            o.addProperty("type_name", n.typeName);
            o.addProperty("route_url", n.routeUrl);
            o.addProperty("date_created", n.dateCreated);
            if (read == null) {
                o.addProperty("date_read", "");
            } else {
                o.addProperty("date_read", read);
            }
            o.addProperty("request_id", n.requestId);
            o.addProperty("unread_notification_count", unread);
            JsonObject w = new JsonObject();
            w.add("notification", o);
            array.add(w);
        }
        // Syncing delivers them: from now on they count as read.
        if (u != null) {
            long now = System.currentTimeMillis();
            for (Notification n : list) {
                if (n.isAnnouncement()) {
                    n.readBy.putIfAbsent(u.id, now);
                } else if (n.dateRead == null) {
                    n.dateRead = now;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("notifications", array);
        out.addProperty("unread_notification_count", unread);
        out.addProperty("count", array.size());
        return ok(array.size() + " notifications", out);
    }

    // =====================================================================================
    // Requests
    // =====================================================================================

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private int commentCount(int requestId) {
        int n = 0;
        for (Comment c : s.comments) {
            if (c.requestId == requestId) {
                n++;
            }
        }
        return n;
    }

    private boolean commented(int requestId, User u) {
        if (u == null) {
            return false;
        }
        for (Comment c : s.comments) {
            if (c.requestId == requestId && c.userId == u.id) {
                return true;
            }
        }
        return false;
    }

    private String typeName(int typeId) {
        RequestType t = s.requestTypes.get(typeId);
        return t == null ? "" : t.name;
    }

    private JsonObject listItem(ServiceRequest r, User viewer, double[] ref) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("title", r.title);
        o.addProperty("description", Media.html(r.description));
        o.addProperty("image_thumbnail", s.imageUrl(r.imageName));
        o.addProperty("image", s.imageUrl(r.imageName));
        o.addProperty("date_created", r.dateCreated);
        o.addProperty("date_updated", r.dateUpdated);
        o.addProperty("address", r.address);
        o.addProperty("location", r.location());
        o.addProperty("zipcode", r.zipcode);
        o.addProperty("status", r.status);
        o.addProperty("lat", r.lat);
        o.addProperty("lon", r.lon);
        o.addProperty("count_followers", r.followers.size());
        o.addProperty("count_comments", commentCount(r.id));
        o.addProperty("user_follows", viewer != null && r.followers.contains(viewer.id) ? 1 : 0);
        o.addProperty("user_comments", commented(r.id, viewer) ? 1 : 0);
        o.addProperty("user_request", viewer != null && r.userId == viewer.id ? 1 : 0);
        o.addProperty("request_type_id", r.requestTypeId);
        o.addProperty("request_type", typeName(r.requestTypeId));
        o.addProperty("user", r.userId == 0 ? "Anonymous" : s.displayName(r.userId));
        o.addProperty("is_visible", r.visible);
        if (ref != null) {
            o.addProperty("distance", round2(CityState.miles(ref[0], ref[1], r.lat, r.lon)));
        }
        return o;
    }

    private static long asMillis(long t) {
        return t < 100_000_000_000L ? t * 1000 : t; // seconds were given
    }

    private Result requestsList(Params p) {
        User viewer = optionalUser(p);
        boolean mine = p.flag("user_requests");
        boolean followed = p.flag("followed_requests") || p.flag("voted_requests");
        boolean commentedOnly = p.flag("commented_requests");
        if ((mine || followed || commentedOnly) && viewer == null) {
            if (p.has("api_key")) {
                throw unauthorized("Invalid api key");
            }
            throw unauthorized(NO_API_KEY);
        }
        double[] ref = null;
        if (p.flag("nearby")) {
            Double lat = p.decimal("lat") != null ? p.decimal("lat") : p.decimal("latitude");
            Double lon = p.decimal("lon") != null ? p.decimal("lon") : p.decimal("longitude");
            ref = lat != null && lon != null && !(lat == 0 && lon == 0) ? new double[] {lat, lon}
                    : new double[] {s.cityLat, s.cityLon};
        }
        Integer client = p.integer("client_id");
        Set<String> statuses = new LinkedHashSet<>();
        if (p.has("status") && !isAll(p.text("status"))) {
            for (String st : p.text("status").split(",")) {
                if (st.trim().isEmpty()) {
                    continue;
                }
                String n = CityState.normaliseStatus(st);
                if (n == null) {
                    throw bad("Unknown status " + st.trim());
                }
                statuses.add(n);
            }
        }
        Set<Integer> types = new LinkedHashSet<>();
        if (p.has("request_type_id") && !isAll(p.text("request_type_id"))) {
            for (String t : p.text("request_type_id").split(",")) {
                if (t.trim().isEmpty()) {
                    continue;
                }
                try {
                    types.add(Integer.valueOf(t.trim()));
                } catch (NumberFormatException e) {
                    throw bad("request_type_id must be a number");
                }
            }
        }
        Double radius = p.decimal("radius");
        Long after = p.longValue("after_timestamp");
        Long before = p.longValue("before_timestamp");

        List<ServiceRequest> found = new ArrayList<>();
        for (ServiceRequest r : s.requests.values()) {
            if (!s.canSee(r, viewer)) {
                continue;
            }
            if (client != null && client != s.clientId) {
                continue;
            }
            if (mine && r.userId != viewer.id) {
                continue;
            }
            if (followed && !r.followers.contains(viewer.id)) {
                continue;
            }
            if (commentedOnly && !commented(r.id, viewer)) {
                continue;
            }
            if (!statuses.isEmpty() && !statuses.contains(r.status)) {
                continue;
            }
            if (!types.isEmpty() && !types.contains(r.requestTypeId)) {
                continue;
            }
            if (after != null && r.dateCreated <= asMillis(after)) {
                continue;
            }
            if (before != null && r.dateCreated >= asMillis(before)) {
                continue;
            }
            if (radius != null && radius > 0 && ref != null
                    && CityState.miles(ref[0], ref[1], r.lat, r.lon) > radius) {
                continue;
            }
            found.add(r);
        }

        final double[] point = ref;
        Comparator<ServiceRequest> newest = (a, b) -> a.dateCreated != b.dateCreated
                ? Long.compare(b.dateCreated, a.dateCreated) : Integer.compare(b.id, a.id);
        Comparator<ServiceRequest> order;
        String sort = p.text("sort_by").toLowerCase(Locale.ROOT);
        switch (sort) {
            case "distance":
            case "nearest":
            case "nearby":
            case "closest":
                order = point == null ? newest : distanceOrder(point);
                break;
            case "oldest":
                order = newest.reversed();
                break;
            case "updated":
            case "date_updated":
            case "activity":
                order = (a, b) -> Long.compare(b.dateUpdated, a.dateUpdated);
                break;
            case "followers":
            case "count_followers":
            case "popular":
            case "support":
            case "votes":
                order = Comparator.<ServiceRequest>comparingInt(r -> -r.followers.size()).thenComparing(newest);
                break;
            case "comments":
            case "count_comments":
                order = Comparator.<ServiceRequest>comparingInt(r -> -commentCount(r.id)).thenComparing(newest);
                break;
            case "date":
            case "date_created":
            case "newest":
            case "recent":
            case "created":
                order = newest;
                break;
            default:
                order = point != null ? distanceOrder(point) : newest;
        }
        found.sort(order);

        int limit = p.integer("limit") == null ? 100 : Math.max(1, Math.min(500, p.integer("limit")));
        int page = p.integer("page") == null ? 1 : Math.max(1, p.integer("page"));
        int from = Math.min(found.size(), (page - 1) * limit);
        int to = Math.min(found.size(), from + limit);
        JsonArray array = new JsonArray();
        for (ServiceRequest r : found.subList(from, to)) {
            JsonObject w = new JsonObject();
            w.add("request", listItem(r, viewer, point));
            array.add(w);
        }
        JsonObject out = new JsonObject();
        out.add("requests", array);
        out.addProperty("total", found.size());
        out.addProperty("page", page);
        out.addProperty("limit", limit);
        return ok(array.size() + " requests", out);
    }

    /** "all", "any" or "0" in a filter means no filter. */
    private static boolean isAll(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("all") || v.equals("any") || v.equals("0");
    }

    private static Comparator<ServiceRequest> distanceOrder(double[] point) {
        return Comparator.<ServiceRequest>comparingDouble(r -> CityState.miles(point[0], point[1], r.lat, r.lon))
                .thenComparingInt(r -> r.id);
    }

    private Result requestView(Params p) {
        User viewer = optionalUser(p);
        ServiceRequest r = visibleRequest(p, viewer);
        boolean owner = viewer != null && viewer.id == r.userId;
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("display_foreign_id", "false");
        o.addProperty("foreign_id", "");
        o.addProperty("request_status", r.status);
        o.addProperty("is_user_request", owner);
        o.addProperty("user_request", owner);
        o.addProperty("is_visible", r.visible);
        o.addProperty("allow_citizen_closure", s.allowCitizenClosure);
        o.addProperty("title", r.title);
        o.addProperty("date_created", r.dateCreated);
        o.addProperty("date_updated", r.dateUpdated);
        o.addProperty("user", r.userId == 0 ? "Anonymous" : s.displayName(r.userId));
        o.addProperty("lat", r.lat);
        o.addProperty("lon", r.lon);
        o.addProperty("address", r.address);
        o.addProperty("location", r.location());
        o.addProperty("zipcode", r.zipcode);
        o.addProperty("is_user_following", viewer != null && r.followers.contains(viewer.id));
        o.addProperty("count_followers", r.followers.size());
        o.addProperty("count_comments", commentCount(r.id));
        o.addProperty("description", Media.html(r.description));
        o.addProperty("image_thumbnail", s.imageUrl(r.imageName));
        o.addProperty("image", s.imageUrl(r.imageName));
        o.addProperty("request_url", s.requestUrl(r.id));
        o.addProperty("url_title", s.cityName + " request #" + r.id + ": " + r.title);
        o.addProperty("request_type_id", r.requestTypeId);
        o.addProperty("request_type", typeName(r.requestTypeId));
        RequestType type = s.requestTypes.get(r.requestTypeId);
        JsonArray fields = new JsonArray();
        if (type != null) {
            for (CustomField f : type.fields) {
                CustomValue v = r.customValues.get(f.id);
                if (v == null || (!f.isPublic && !owner && (viewer == null || !viewer.isStaff()))) {
                    continue;
                }
                JsonObject fo = new JsonObject();
                fo.addProperty("id", f.id);
                fo.addProperty("name", f.name);
                fo.addProperty("type", f.type);
                if ("checkbox".equals(f.type)) {
                    fo.addProperty("value", Params.truthy(v.value) ? 1 : 0);
                } else {
                    fo.addProperty("value", v.value);
                }
                fo.addProperty("is_public", f.isPublic ? "1" : "0");
                fo.addProperty("order", (int) Math.round(f.order));
                JsonObject w = new JsonObject();
                w.add("custom_field", fo);
                fields.add(w);
            }
        }
        if (fields.size() > 0) {
            o.add("custom_fields", fields);
        }
        return ok("Request loaded", o);
    }

    /** The option names chosen in a select field's value: "A","B" / A,B / ["A"] / 3 / [3,4]. */
    private static List<String> selections(CustomField f, String raw) {
        List<String> names = new ArrayList<>();
        if (raw == null) {
            return names;
        }
        String t = raw.trim();
        if (t.startsWith("[") && t.endsWith("]")) {
            t = t.substring(1, t.length() - 1);
        }
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : t.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                tokens.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        tokens.add(cur.toString());
        for (String token : tokens) {
            String name = token.trim();
            if (name.isEmpty()) {
                continue;
            }
            Option match = null;
            for (Option o : f.options) {
                if (o.name.equalsIgnoreCase(name) || String.valueOf(o.id).equals(name)) {
                    match = o;
                    break;
                }
            }
            if (match == null) {
                throw bad("\"" + name + "\" is not an option of " + f.name);
            }
            if (!names.contains(match.name)) {
                names.add(match.name);
            }
        }
        return names;
    }

    private Result requestSubmit(Params p) {
        Integer typeId = p.integer("request_type_id");
        if (typeId == null) {
            throw bad("request_type_id is required");
        }
        RequestType type = s.requestTypes.get(typeId);
        if (type == null) {
            throw notFound("Unknown request type " + typeId);
        }
        Integer space = p.integer("space_id");
        if (space != null && space != 0 && space != s.spaceId) {
            throw bad("Unknown space_id " + space);
        }
        User u = null;
        if (p.has("api_key")) {
            u = s.userForKey(p.text("api_key"));
            if (u == null) {
                throw unauthorized("Invalid api key");
            }
        } else {
            boolean anonymousOk = type.allowAnonymous == 1 || (type.allowAnonymous == -1 && s.allowAnonymous);
            if (!anonymousOk) {
                throw unauthorized(NO_API_KEY);
            }
        }

        boolean needsPlace = type.requireAddress != 0 && !"DISABLED".equalsIgnoreCase(type.addressRequirement);
        Double lat = p.decimal("latitude") != null ? p.decimal("latitude") : p.decimal("lat");
        Double lon = p.decimal("longitude") != null ? p.decimal("longitude") : p.decimal("lon");
        if (lat == null || lon == null || (lat == 0 && lon == 0)) {
            if (needsPlace) {
                throw bad("A location is required for " + type.name);
            }
            lat = s.cityLat;
            lon = s.cityLon;
        } else if (!s.inCity(lat, lon)) {
            throw bad("The location is outside of " + s.cityName);
        }

        // Custom fields.
        List<String> missing = new ArrayList<>();
        Map<Integer, CustomValue> values = new LinkedHashMap<>();
        for (CustomField f : type.fields) {
            String raw = p.get("custom_field_" + f.id);
            String value;
            switch (f.type) {
                case "checkbox":
                    value = Params.truthy(raw) ? "1" : "0";
                    if (f.required && value.equals("0")) {
                        missing.add(f.name);
                        continue;
                    }
                    break;
                case "singleselect":
                case "multiselect":
                    List<String> names = selections(f, raw);
                    if (f.type.equals("singleselect") && names.size() > 1) {
                        throw bad("Only one option may be chosen for " + f.name);
                    }
                    value = names.isEmpty() ? null : String.join(", ", names);
                    break;
                default:
                    value = raw == null || raw.trim().isEmpty() ? null : raw.trim();
            }
            if (value == null) {
                if (f.required) {
                    missing.add(f.name);
                }
                continue;
            }
            values.put(f.id, new CustomValue(f.id, value));
        }
        if (!missing.isEmpty()) {
            throw bad("Please fill in: " + String.join(", ", missing));
        }

        ServiceRequest r = new ServiceRequest(s.nextRequestId());
        r.requestTypeId = type.id;
        r.userId = u == null ? 0 : u.id;
        r.title = p.has("title") ? p.text("title") : type.name;
        r.description = p.text("description");
        splitAddress(r, p.text("address"), p.text("zipcode"));
        r.lat = lat;
        r.lon = lon;
        r.originalLat = p.decimal("original_lat");
        r.originalLon = p.decimal("original_lon");
        r.originalAccuracy = p.decimal("original_accuracy");
        r.visible = !(p.flag("is_private") || type.forcePrivate);
        r.dateCreated = System.currentTimeMillis();
        r.dateUpdated = r.dateCreated;
        r.customValues.putAll(values);
        Params.FilePart image = p.file("image");
        if (image != null && image.bytes.length > 0) {
            r.imageName = s.storeUpload(image, "request-" + r.id);
        }
        s.requests.put(r.id, r);

        JsonObject out = new JsonObject();
        out.addProperty("request_id", r.id);
        out.addProperty("request_url", s.requestUrl(r.id));
        out.addProperty("title", r.title);
        out.addProperty("request_status", r.status);
        out.addProperty("is_visible", r.visible);
        out.addProperty("image", s.imageUrl(r.imageName));
        out.addProperty("confirmation", type.confirmation);
        String msg = type.confirmation.isEmpty() ? "Thank you! Your request #" + r.id + " has been submitted."
                : type.confirmation;
        return ok(msg, out);
    }

    /** Keeps the street part of a full address and fills city, state and zip. */
    private void splitAddress(ServiceRequest r, String address, String zipParam) {
        r.city = s.cityName;
        r.state = s.stateCode;
        String zip = zipParam;
        String street = address;
        int comma = address.indexOf(',');
        if (comma >= 0) {
            street = address.substring(0, comma).trim();
            Matcher m = Pattern.compile("\\b(\\d{5})(-\\d{4})?\\b").matcher(address.substring(comma));
            if ((zip.isEmpty() || zip.equals("0")) && m.find()) {
                zip = m.group(1);
            }
        }
        if (zip.isEmpty() || zip.equals("0") || zip.equalsIgnoreCase("null")) {
            stubserver.Entities.Address a = s.addressByStreet(street);
            zip = a != null ? a.zipcode : s.defaultZip;
        }
        r.address = street;
        r.zipcode = zip;
    }

    private Result requestFollow(Params p) {
        User u = requireUser(p);
        ServiceRequest r = visibleRequest(p, u);
        boolean following;
        if (r.followers.contains(u.id)) {
            r.followers.remove(u.id);
            following = false;
        } else {
            r.followers.add(u.id);
            following = true;
        }
        JsonObject out = new JsonObject();
        out.addProperty("request_id", r.id);
        out.addProperty("is_user_following", following);
        out.addProperty("count_followers", r.followers.size());
        return ok(following ? "You are now following this request" : "You are no longer following this request",
                out);
    }

    private Result requestFlag(Params p) {
        User u = requireUser(p);
        ServiceRequest r = visibleRequest(p, u);
        boolean already = !r.flaggedBy.add(u.id);
        JsonObject out = new JsonObject();
        out.addProperty("request_id", r.id);
        out.addProperty("flagged", true);
        return ok(already ? "You have already flagged this request" : "Thank you. The request was flagged for review",
                out);
    }

    private Result requestPrivate(Params p) {
        User u = requireUser(p);
        ServiceRequest r = visibleRequest(p, u);
        if (r.userId != u.id && !u.isStaff()) {
            throw forbidden("Only the person who submitted this request can make it private");
        }
        r.visible = false;
        r.dateUpdated = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("request_id", r.id);
        out.addProperty("is_visible", false);
        return ok("The request is now private", out);
    }

    private Result requestClose(Params p) {
        User u = requireUser(p);
        ServiceRequest r = visibleRequest(p, u);
        if (r.userId != u.id && !u.isStaff()) {
            throw forbidden("Only the person who submitted this request can close it");
        }
        if (!s.allowCitizenClosure && !u.isStaff()) {
            throw forbidden(s.cityName + " does not let residents close requests");
        }
        if ("Completed".equals(r.status)) {
            throw conflict("This request is already completed");
        }
        String comment = p.has("comment") ? p.text("comment") : p.has("description") ? p.text("description")
                : p.text("message");
        long now = System.currentTimeMillis();
        if (!comment.isEmpty()) {
            r.closingComment = comment;
            String imageName = null;
            Params.FilePart image = p.file("image");
            if (image != null && image.bytes.length > 0) {
                imageName = s.storeUpload(image, "comment");
            }
            s.addComment(r, u, comment, imageName, now);
        }
        s.changeStatus(r, "Completed", u.id, now);
        JsonObject out = new JsonObject();
        out.addProperty("request_id", r.id);
        out.addProperty("request_status", r.status);
        return ok("The request has been closed", out);
    }

    private JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("request_id", c.requestId);
        o.addProperty("comment_text", Media.html(c.text));
        o.addProperty("image_thumbnail", s.imageUrl(c.imageName));
        o.addProperty("image", s.imageUrl(c.imageName));
        o.addProperty("username", c.userId == 0 ? "" : s.displayName(c.userId));
        o.addProperty("user_id", c.userId);
        User author = s.users.get(c.userId);
        o.addProperty("is_staff", author != null && author.isStaff());
        o.addProperty("create_date", c.dateCreated);
        o.addProperty("date_created", c.dateCreated);
        return o;
    }

    private Result commentsList(Params p) {
        User viewer = optionalUser(p);
        ServiceRequest r = visibleRequest(p, viewer);
        JsonArray array = new JsonArray();
        for (Comment c : s.commentsOf(r.id)) {
            JsonObject w = new JsonObject();
            w.add("comment", commentJson(c));
            array.add(w);
        }
        JsonObject out = new JsonObject();
        out.add("comments", array);
        out.addProperty("count", array.size());
        out.addProperty("request_id", r.id);
        return ok(array.size() + " comments", out);
    }

    private Result commentSubmit(Params p) {
        User u = requireUser(p);
        ServiceRequest r = visibleRequest(p, u);
        String text = p.text("comment");
        if (text.isEmpty()) {
            throw bad("Please enter a comment");
        }
        String imageName = null;
        Params.FilePart image = p.file("image");
        if (image != null && image.bytes.length > 0) {
            imageName = s.storeUpload(image, "comment");
        }
        Comment c = s.addComment(r, u, text, imageName, System.currentTimeMillis());
        JsonObject out = new JsonObject();
        out.addProperty("comment_id", c.id);
        out.add("comment", commentJson(c));
        out.addProperty("count_comments", commentCount(r.id));
        return ok("Your comment has been posted", out);
    }
}
