// Replacement for the city's REST API, used by tests and the start example: the records the
// server keeps (users, service requests, comments, notifications, petitions, password resets,
// street addresses, uploaded files and the log of API calls).
//
// These are the live objects held by CityState. Tests may read them (through the ApiServer
// inspection methods); changes should go through ApiServer's methods so that notifications and
// counters stay consistent.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Entities {

    private Entities() {
    }

    /** The three notification switches the app shows for push and for e-mail. */
    public static final class NotificationSettings {
        public boolean requestsAllChanges = true;
        public boolean requestsOnlyCompleted = false;
        public boolean requestsComments = true;

        NotificationSettings copy() {
            NotificationSettings c = new NotificationSettings();
            c.requestsAllChanges = requestsAllChanges;
            c.requestsOnlyCompleted = requestsOnlyCompleted;
            c.requestsComments = requestsComments;
            return c;
        }

        @Override
        public String toString() {
            return "{all_changes=" + requestsAllChanges + ", only_completed=" + requestsOnlyCompleted
                    + ", comments=" + requestsComments + "}";
        }
    }

    /** A resident or a member of the city's staff. */
    public static final class User {
        public final int id;
        public String username;
        public String email;
        /** Null for an account made through Facebook sign-in only. */
        public String password;
        public String firstname = "";
        public String lastname = "";
        public String phone = "";
        public String homeAddress = "";
        public String workAddress = "";
        /** "resident" or "staff". */
        public String role = "resident";
        /** Facebook user id, when the account came from (or was linked by) user_fb_login. */
        public String fbId;
        /** Name of an image served under /images/, or null for no avatar. */
        public String imageName;
        public boolean followsCity = true;
        public final NotificationSettings pushSettings = new NotificationSettings();
        public final NotificationSettings emailSettings = new NotificationSettings();
        /** "status" (updates sent on status changes) as the profile reports it. */
        public String updatesSent = "status";
        public boolean emailOnComment = true;
        /** Push registration ids sent with user_login / user_register / user_fb_login. */
        public final Set<String> deviceTokens = new LinkedHashSet<>();
        public long dateCreated;

        User(int id) {
            this.id = id;
        }

        public boolean isStaff() {
            return "staff".equals(role);
        }

        @Override
        public String toString() {
            return "User#" + id + "(" + username + ", " + email + ", " + role + ")";
        }
    }

    /** One field value stored with a request: the field id and the text shown for it. */
    public static final class CustomValue {
        public final int fieldId;
        /** "1"/"0" for a checkbox, option names joined by ", " for selects, the text otherwise. */
        public final String value;

        CustomValue(int fieldId, String value) {
            this.fieldId = fieldId;
            this.value = value;
        }

        @Override
        public String toString() {
            return fieldId + "=" + value;
        }
    }

    /** A citizen request ("issue"). */
    public static final class ServiceRequest {
        public final int id;
        public int requestTypeId;
        /** 0 for an anonymous request. */
        public int userId;
        public String title;
        public String description = "";
        /** Street part of the address, e.g. "101 W 5th St". */
        public String address = "";
        public String city = "";
        public String state = "";
        public String zipcode = "";
        public double lat;
        public double lon;
        public Double originalLat;
        public Double originalLon;
        public Double originalAccuracy;
        /** One of Submitted, Received, In Progress, Completed, Other. */
        public String status = "Submitted";
        /** Epoch milliseconds. */
        public long dateCreated;
        public long dateUpdated;
        /** False once the request was made private. */
        public boolean visible = true;
        /** Name of the photo under /images/, or null. */
        public String imageName;
        public final Map<Integer, CustomValue> customValues = new LinkedHashMap<>();
        public final Set<Integer> followers = new LinkedHashSet<>();
        public final Set<Integer> flaggedBy = new LinkedHashSet<>();
        /** The comment given when the request was closed through request_close, if any. */
        public String closingComment;

        ServiceRequest(int id) {
            this.id = id;
        }

        /** "City, ST" as the API's "location" field. */
        public String location() {
            if (city.isEmpty()) {
                return state;
            }
            return state.isEmpty() ? city : city + ", " + state;
        }

        @Override
        public String toString() {
            return "Request#" + id + "(" + title + ", " + status + (visible ? "" : ", private") + ", user "
                    + userId + ")";
        }
    }

    public static final class Comment {
        public final int id;
        public final int requestId;
        /** 0 for an anonymous comment. */
        public final int userId;
        public final String text;
        /** Name of the attached photo under /images/, or null. */
        public final String imageName;
        /** Epoch milliseconds. */
        public final long dateCreated;

        Comment(int id, int requestId, int userId, String text, String imageName, long dateCreated) {
            this.id = id;
            this.requestId = requestId;
            this.userId = userId;
            this.text = text;
            this.imageName = imageName;
            this.dateCreated = dateCreated;
        }

        @Override
        public String toString() {
            return "Comment#" + id + "(request " + requestId + ", user " + userId + ": " + text + ")";
        }
    }

    /** Notification type ids as the app's notification list reads them. */
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_STATUS = 2;
    public static final int TYPE_ANNOUNCEMENT = 3;

    /**
     * A notification. A comment or status notification belongs to one user; an announcement
     * (userId 0) is shown to everybody and remembers who has read it.
     */
    public static final class Notification {
        public final int id;
        /** 0 for an announcement. */
        public final int userId;
        public final int typeId;
        public final String typeName;
        public final String title;
        public final String message;
        public final String routeUrl;
        /** The request the notification is about, or 0. */
        public final int requestId;
        /** Epoch milliseconds. */
        public final long dateCreated;
        /** Epoch milliseconds of the first sync that delivered it (own notifications), or null. */
        public Long dateRead;
        /** For announcements: user id to epoch milliseconds of reading. */
        public final Map<Integer, Long> readBy = new LinkedHashMap<>();

        Notification(int id, int userId, int typeId, String typeName, String title, String message,
                String routeUrl, int requestId, long dateCreated) {
            this.id = id;
            this.userId = userId;
            this.typeId = typeId;
            this.typeName = typeName;
            this.title = title;
            this.message = message;
            this.routeUrl = routeUrl;
            this.requestId = requestId;
            this.dateCreated = dateCreated;
        }

        public boolean isAnnouncement() {
            return userId == 0;
        }

        /** When the given user read it, or null. */
        public Long readTime(int forUserId) {
            return isAnnouncement() ? readBy.get(forUserId) : dateRead;
        }

        @Override
        public String toString() {
            return "Notification#" + id + "(type " + typeId + ", user " + userId + ": " + title + ")";
        }
    }

    /** A "sign up my city" petition made through city_signup. */
    public static final class Petition {
        public final int userId;
        public final int spaceId;
        public final long date;

        Petition(int userId, int spaceId, long date) {
            this.userId = userId;
            this.spaceId = spaceId;
            this.date = date;
        }

        @Override
        public String toString() {
            return "Petition(user " + userId + ", space " + spaceId + ")";
        }
    }

    /** A password-reset mail the server "sent" through user_forgot_password. */
    public static final class PasswordReset {
        public final String email;
        public final String token;
        public final long date;

        PasswordReset(String email, String token, long date) {
            this.email = email;
            this.token = token;
            this.date = date;
        }

        @Override
        public String toString() {
            return "PasswordReset(" + email + ")";
        }
    }

    /** A street address of the seed, used by geocoding and place autocomplete. */
    public static final class Address {
        /** Short form as Google prints it, e.g. "101 W 5th St". */
        public final String street;
        public final double lat;
        public final double lon;
        public final String zipcode;

        Address(String street, double lat, double lon, String zipcode) {
            this.street = street;
            this.lat = lat;
            this.lon = lon;
            this.zipcode = zipcode;
        }

        @Override
        public String toString() {
            return street + " (" + lat + ", " + lon + ")";
        }
    }

    /** An uploaded or generated file served by the server. */
    public static final class StoredFile {
        public final String name;
        public final String contentType;
        private final byte[] bytes;
        /** The file name the client gave in the multipart part, if any. */
        public final String originalName;

        StoredFile(String name, String contentType, byte[] bytes, String originalName) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes.clone();
            this.originalName = originalName;
        }

        public byte[] bytes() {
            return bytes.clone();
        }

        public int size() {
            return bytes.length;
        }

        @Override
        public String toString() {
            return name + " (" + contentType + ", " + bytes.length + " bytes)";
        }
    }

    /** One call made to the API, as logged by the server. */
    public static final class ApiCall {
        public final String method;
        public final String endpoint;
        public final Map<String, String> params;
        /** Names of the file parts that came with it. */
        public final List<String> files;
        /** status.type of the reply. */
        public final String resultType;
        public final long time;

        ApiCall(String method, String endpoint, Map<String, String> params, List<String> files,
                String resultType, long time) {
            this.method = method;
            this.endpoint = endpoint;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.files = Collections.unmodifiableList(new ArrayList<>(files));
            this.resultType = resultType;
            this.time = time;
        }

        @Override
        public String toString() {
            return method + " " + endpoint + " " + params + (files.isEmpty() ? "" : " files=" + files) + " -> "
                    + resultType;
        }
    }
}
