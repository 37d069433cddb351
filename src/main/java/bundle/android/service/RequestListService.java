/*
 * Fetches three lists of reports from the requests_list API in a fixed chain: reports the user
 * filed, reports the user commented on, and reports the user follows. Each list is stored as
 * RequestListVO items in a static list on Model. onHandleIntent sends the first request. Each
 * response is parsed on a new thread, and only after a success status does that thread fill its
 * list and send the next request, so an empty body, a non-success status or a parse failure in the
 * first two stages stops the chain. Each item gets an address line from formatAddress and a
 * distance in miles from formatDistance, measured from the best known device location. Once a
 * non-empty third response has been handled, a broadcast tells receivers the lists are ready.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestListVO;
import bundle.android.utils.CurrentLocation;
import bundle.android.utils.DataStore;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on a worker thread for each start intent. The intent's
 * contents are never read, so every start performs the same three-stage fetch with the same
 * filters.
 */
public class RequestListService extends IntentService {


    /**
     * Filter set for the stage currently being built, keyed by camelCase names that each stage's
     * builder block turns into snake_case query parameters. It is replaced with a new map at the
     * start of each stage, so it only ever describes the most recently built request.
     */
    HashMap<String, String> params;

    /**
     * Application context, cast once per onHandleIntent call. It supplies the API key, the package
     * name sent as bundle_id, and the default coordinates used when no device location is known.
     */
    PublicStuffApplication application;

    public RequestListService() {
        // Names the worker thread that IntentService creates for this service.
        super( "RequestListService");
    }

    @Override
    protected void onHandleIntent( Intent intent) {

        // The cast requires the manifest to declare PublicStuffApplication as the application
        // class; any other class makes this line throw ClassCastException before any request is
        // built.
        application = (PublicStuffApplication) getApplicationContext();

        // First stage filters: only the user's own requests (user_requests=1), with nearby=0 and
        // no latitude or longitude keys, so no coordinates are sent.
        params = new HashMap<String, String>();
        params.put("userRequests", "1");
        params.put("nearby", "0");

        // Local alias so the translation block below reads identically in all three stages.
        HashMap<String, String> parameters = params;

        // With no application or an empty API key, nothing is requested, no Model list is touched
        // and no broadcast is sent.
        if (application != null){
            if (application.getApiKey() != null && !application.getApiKey().isEmpty()){
                // Each stage builds a fresh client aimed at the requests_list endpoint; the stages
                // differ only in which filter flag their map sets.
                HttpClientGetVolley volley = new HttpClientGetVolley(application, new ApiRequestHelper("requests_list"));
                // Optional filters are copied only when their key is present, renaming camelCase
                // keys to snake_case query names (requestTypeId to request_type_id, sortBy to
                // sort_by, and so on). With the map built above, only nearby and user_requests are
                // actually added.
                if (parameters.containsKey("page")) volley.addParameter("page", parameters.get("page"));
                if (parameters.containsKey("limit")) volley.addParameter("limit", parameters.get("limit"));
                if (parameters.containsKey("radius")) volley.addParameter("radius", parameters.get("radius"));
                if (parameters.containsKey("requestTypeId")) volley.addParameter("request_type_id", parameters.get("requestTypeId"));
                if (parameters.containsKey("sortBy")) volley.addParameter("sort_by", parameters.get("sortBy"));
                if (parameters.containsKey("status")) volley.addParameter("status", parameters.get("status"));
                if (parameters.containsKey("afterTimestamp")) volley.addParameter("after_timestamp", parameters.get("afterTimestamp"));
                if (parameters.containsKey("beforeTimestamp")) volley.addParameter("before_timestamp", parameters.get("beforeTimestamp"));
                // lat and lon are sent only inside the nearby branch. Here nearby is "0" and the
                // map has no latitude or longitude key, so only nearby=0 goes out.
                if (parameters.containsKey("nearby")) {
                    volley.addParameter("nearby", parameters.get("nearby"));
                    if (parameters.containsKey("latitude")) volley.addParameter("lat", parameters.get("latitude"));
                    if (parameters.containsKey("longitude")) volley.addParameter("lon", parameters.get("longitude"));
                }
                if (parameters.containsKey("userRequests")) volley.addParameter("user_requests", parameters.get("userRequests"));
                if (parameters.containsKey("followedRequests")) volley.addParameter("followed_requests", parameters.get("followedRequests"));
                if (parameters.containsKey("votedRequests")) volley.addParameter("voted_requests", parameters.get("votedRequests"));
                if (parameters.containsKey("commentedRequests")) volley.addParameter("commented_requests", parameters.get("commentedRequests"));
                // Every stage also sends the package name as bundle_id, the API key when it is
                // non-empty, and the configuration's language code as locale.
                volley.addParameter("bundle_id", application.getPackageName());
                if (application.getApiKey() != null && !application.getApiKey().equals("")) {
                    volley.addParameter("api_key", application.getApiKey());
                }
                // Locale.getLanguage returns only the language part, for example "en" for English
                // (United States), without the country.
                volley.addParameter("locale", RequestListService.this.getResources().getConfiguration().locale.getLanguage());
                // Chain: user requests, then commented requests, then followed requests
                Response.Listener<String> userRequestsListener = new Response.Listener<String>() {
                    boolean started = true;
                    @Override
                    public void onResponse(String response) {
                        // Logs the full response body at debug level on each success callback, so
                        // large lists appear in full in logcat.
                        Log.d("HttpClientGetVolley - getUserRequestList() - Success", "response = " + response);

                        // A null or empty body ends the chain here: no list is cleared, no later
                        // stage runs and no broadcast is sent.
                        if (response != null && !response.isEmpty()){
                            // Parsing, and the request for the next stage, run on a new thread
                            // rather than on the thread that delivered the callback. This keeps
                            // that thread free while the array is walked.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // JSONParser separates the body into an API status and a
                                        // response object. Only a status type of exactly "success"
                                        // lets this stage fill its list and continue; any other
                                        // type silently stops the chain.
                                        JSONParser jsonParser = new JSONParser(response);
                                        if (jsonParser.getApiStatus().getType().equals("success")){
                                            // A missing or non-array "requests" entry throws
                                            // JSONException. The outer catch logs it, which leaves
                                            // Model.userRequestsList unchanged and sends no second
                                            // request.
                                            JSONArray requestsArray = jsonParser.getResponse().getJSONArray("requests");

                                            // Cleared before refilling, so the list holds only
                                            // items from this response. An empty array leaves the
                                            // list empty, and the chain still moves on to the next
                                            // stage.
                                            Model.userRequestsList.clear();

                                            DataStore dataStore = new DataStore(RequestListService.this);
                                            // Chooses the origin for distances: the location
                                            // stored by DataStore, unless
                                            // CurrentLocation.isBetterLocation prefers the last
                                            // fix read from the GPS manager.
                                            Location lastKnownLocation = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
                                            Location storedLocation = dataStore.lastLocation;

                                            Location location = storedLocation;
                                            if (CurrentLocation.isBetterLocation(lastKnownLocation, storedLocation))
                                                location = lastKnownLocation;

                                            // When neither source yields a location, the
                                            // application's default latitude and longitude are
                                            // used instead. This guarantees formatDistance always
                                            // receives a non-null origin.
                                            if (location == null) {
                                                location = new Location("Default City");
                                                location.setLatitude(application.getDefaultLatitude());
                                                location.setLongitude(application.getDefaultLongitude());
                                            }

                                            // Each array element must wrap its fields in a
                                            // "request" object. An element that throws
                                            // JSONException for any required key (id,
                                            // image_thumbnail, title, date_created, status, lat,
                                            // lon, count_followers, count_comments) is logged and
                                            // skipped, and the loop continues with the next
                                            // element.
                                            for (int i = 0; i < requestsArray.length(); i++) {
                                                try {
                                                    JSONObject obj = requestsArray.getJSONObject(i);
                                                    JSONObject objRequest = obj.getJSONObject("request");

                                                    RequestListVO item = new RequestListVO();
                                                    item.setId(objRequest.getInt("id"));
                                                    // An empty thumbnail string leaves the item's image
                                                    // unset instead of storing "".
                                                    if (!objRequest.getString("image_thumbnail").equals("")) {
                                                        item.setImage(objRequest.getString("image_thumbnail"));
                                                    }
                                                    item.setTitle(objRequest.getString("title"));
                                                    item.setTimeStamp(objRequest.getString("date_created"));
                                                    // formatAddress joins address, location and zipcode;
                                                    // a value it cannot read shortens the line instead
                                                    // of failing the item.
                                                    item.setAddress(formatAddress(objRequest));
                                                    item.setStatus(objRequest.getString("status"));

                                                    // Coordinates are read as doubles and copied into a
                                                    // Location, so that distanceTo can measure from the
                                                    // chosen origin.
                                                    item.setLatitude(objRequest.getDouble("lat"));
                                                    item.setLongitude(objRequest.getDouble("lon"));

                                                    Location requestLocation = new Location("request");
                                                    requestLocation.setLatitude(item.getLatitude());
                                                    requestLocation.setLongitude(item.getLongitude());
                                                    // For example, an item 1609.344 m from the origin
                                                    // gets the distance text "1.00 mi".
                                                    item.setDistance(formatDistance(location, requestLocation));

                                                    item.setFollowersCount(objRequest.getInt("count_followers"));
                                                    item.setCommentsCount(objRequest.getInt("count_comments"));
                                                    // The three flags are optional. Each is set only
                                                    // when its key exists, and only a value of 1 counts
                                                    // as true, so 0 or 2 both give false. An absent key
                                                    // leaves the item's default value.
                                                    if (objRequest.has("user_follows")){
                                                        item.setUserFollowing(objRequest.getInt("user_follows") == 1);
                                                    }
                                                    if (objRequest.has("user_comments")){
                                                        item.setUserComment(objRequest.getInt("user_comments") == 1);
                                                    }
                                                    if (objRequest.has("user_request")){
                                                        item.setUserRequest(objRequest.getInt("user_request") == 1);
                                                    }

                                                    // Only fully parsed items reach the list, and they
                                                    // keep the order of the response array.
                                                    Model.userRequestsList.add(item);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Second stage filters: commentedRequests=1 with
                                            // nearby=0. This request therefore sends
                                            // commented_requests instead of user_requests, and it
                                            // is built only after the first list is complete.
                                            params = new HashMap<String, String>();
                                            params.put("commentedRequests", "1");
                                            params.put("nearby", "0");

                                            HashMap<String, String> parameters = params;

                                            // Same endpoint and the same translation block as the
                                            // first stage. A new filter name must be added to all
                                            // three blocks to be honoured in every stage.
                                            HttpClientGetVolley volley = new HttpClientGetVolley(application, new ApiRequestHelper("requests_list"));
                                            if (parameters.containsKey("page")) volley.addParameter("page", parameters.get("page"));
                                            if (parameters.containsKey("limit")) volley.addParameter("limit", parameters.get("limit"));
                                            if (parameters.containsKey("radius")) volley.addParameter("radius", parameters.get("radius"));
                                            if (parameters.containsKey("requestTypeId")) volley.addParameter("request_type_id", parameters.get("requestTypeId"));
                                            if (parameters.containsKey("sortBy")) volley.addParameter("sort_by", parameters.get("sortBy"));
                                            if (parameters.containsKey("status")) volley.addParameter("status", parameters.get("status"));
                                            if (parameters.containsKey("afterTimestamp")) volley.addParameter("after_timestamp", parameters.get("afterTimestamp"));
                                            if (parameters.containsKey("beforeTimestamp")) volley.addParameter("before_timestamp", parameters.get("beforeTimestamp"));
                                            if (parameters.containsKey("nearby")) {
                                                volley.addParameter("nearby", parameters.get("nearby"));
                                                if (parameters.containsKey("latitude")) volley.addParameter("lat", parameters.get("latitude"));
                                                if (parameters.containsKey("longitude")) volley.addParameter("lon", parameters.get("longitude"));
                                            }
                                            if (parameters.containsKey("userRequests")) volley.addParameter("user_requests", parameters.get("userRequests"));
                                            if (parameters.containsKey("followedRequests")) volley.addParameter("followed_requests", parameters.get("followedRequests"));
                                            if (parameters.containsKey("votedRequests")) volley.addParameter("voted_requests", parameters.get("votedRequests"));
                                            if (parameters.containsKey("commentedRequests")) volley.addParameter("commented_requests", parameters.get("commentedRequests"));
                                            volley.addParameter("bundle_id", application.getPackageName());
                                            if (application.getApiKey() != null && !application.getApiKey().equals("")) {
                                                volley.addParameter("api_key", application.getApiKey());
                                            }
                                            volley.addParameter("locale", RequestListService.this.getResources().getConfiguration().locale.getLanguage());
                                            // Handles the commented-requests response the same way
                                            // as the first stage, but fills
                                            // Model.commentedRequestsList and then sends the third
                                            // request.
                                            Response.Listener<String> commentedRequestsListener = new Response.Listener<String>() {
                                                boolean started = true;
                                                @Override
                                                public void onResponse(String response) {
                                                    // The tag names the commented-requests stage, so
                                                    // each stage's response can be told apart in the
                                                    // log.
                                                    Log.d("HttpClientGetVolley - getCommentRequestList() - Success", "response = " + response);

                                                    // A null or empty body means the followed list is
                                                    // never fetched and no broadcast is sent.
                                                    if (response != null && !response.isEmpty()){
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    JSONParser jsonParser = new JSONParser(response);
                                                                    // A non-success status stops the chain with
                                                                    // Model.commentedRequestsList untouched.
                                                                    if (jsonParser.getApiStatus().getType().equals("success")){
                                                                        JSONArray requestsArray = jsonParser.getResponse().getJSONArray("requests");

                                                                        // Cleared only after a success status, so a failed
                                                                        // second stage keeps the previous contents.
                                                                        Model.commentedRequestsList.clear();

                                                                        // The origin is chosen again for this stage, so a
                                                                        // newer GPS fix can give this list different
                                                                        // distances from the first list.
                                                                        DataStore dataStore = new DataStore(RequestListService.this);
                                                                        Location lastKnownLocation = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
                                                                        Location storedLocation = dataStore.lastLocation;

                                                                        Location location = storedLocation;
                                                                        if (CurrentLocation.isBetterLocation(lastKnownLocation, storedLocation))
                                                                            location = lastKnownLocation;

                                                                        // Same default-coordinate fallback as in the first
                                                                        // stage, keeping formatDistance's origin non-null.
                                                                        if (location == null) {
                                                                            location = new Location("Default City");
                                                                            location.setLatitude(application.getDefaultLatitude());
                                                                            location.setLongitude(application.getDefaultLongitude());
                                                                        }

                                                                        // Same per-element rules as the first stage: a
                                                                        // malformed element is logged and skipped, and the
                                                                        // rest are still added.
                                                                        for (int i = 0; i < requestsArray.length(); i++) {
                                                                            try {
                                                                                JSONObject obj = requestsArray.getJSONObject(i);
                                                                                JSONObject objRequest = obj.getJSONObject("request");

                                                                                RequestListVO item = new RequestListVO();
                                                                                item.setId(objRequest.getInt("id"));
                                                                                if (!objRequest.getString("image_thumbnail").equals("")) {
                                                                                    item.setImage(objRequest.getString("image_thumbnail"));
                                                                                }
                                                                                item.setTitle(objRequest.getString("title"));
                                                                                item.setTimeStamp(objRequest.getString("date_created"));
                                                                                item.setAddress(formatAddress(objRequest));
                                                                                item.setStatus(objRequest.getString("status"));

                                                                                item.setLatitude(objRequest.getDouble("lat"));
                                                                                item.setLongitude(objRequest.getDouble("lon"));


                                                                                Location requestLocation = new Location("request");
                                                                                requestLocation.setLatitude(item.getLatitude());
                                                                                requestLocation.setLongitude(item.getLongitude());
                                                                                item.setDistance(formatDistance(location, requestLocation));

                                                                                item.setFollowersCount(objRequest.getInt("count_followers"));
                                                                                item.setCommentsCount(objRequest.getInt("count_comments"));
                                                                                if (objRequest.has("user_follows")){
                                                                                    item.setUserFollowing(objRequest.getInt("user_follows") == 1);
                                                                                }
                                                                                if (objRequest.has("user_comments")){
                                                                                    item.setUserComment(objRequest.getInt("user_comments") == 1);
                                                                                }
                                                                                if (objRequest.has("user_request")){
                                                                                    item.setUserRequest(objRequest.getInt("user_request") == 1);
                                                                                }

                                                                                // Items are appended in response order to the
                                                                                // commented list only.
                                                                                Model.commentedRequestsList.add(item);

                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }

                                                                        // Third stage: followed_requests=1 and nearby=0,
                                                                        // plus the fixed bundle_id, api_key and locale.
                                                                        params = new HashMap<String, String>();
                                                                        // followed_requests=1 is the only flag that
                                                                        // distinguishes this query from the other two.
                                                                        params.put("followedRequests", "1");
                                                                        params.put("nearby", "0");

                                                                        HashMap<String, String> parameters = params;
                                                                        // Built only after Model.commentedRequestsList has
                                                                        // been filled from a success response.
                                                                        HttpClientGetVolley volley = new HttpClientGetVolley(application, new ApiRequestHelper("requests_list"));
                                                                        if (parameters.containsKey("page")) volley.addParameter("page", parameters.get("page"));
                                                                        if (parameters.containsKey("limit")) volley.addParameter("limit", parameters.get("limit"));
                                                                        if (parameters.containsKey("radius")) volley.addParameter("radius", parameters.get("radius"));
                                                                        if (parameters.containsKey("requestTypeId")) volley.addParameter("request_type_id", parameters.get("requestTypeId"));
                                                                        if (parameters.containsKey("sortBy")) volley.addParameter("sort_by", parameters.get("sortBy"));
                                                                        if (parameters.containsKey("status")) volley.addParameter("status", parameters.get("status"));
                                                                        if (parameters.containsKey("afterTimestamp")) volley.addParameter("after_timestamp", parameters.get("afterTimestamp"));
                                                                        if (parameters.containsKey("beforeTimestamp")) volley.addParameter("before_timestamp", parameters.get("beforeTimestamp"));
                                                                        if (parameters.containsKey("nearby")) {
                                                                            volley.addParameter("nearby", parameters.get("nearby"));
                                                                            if (parameters.containsKey("latitude")) volley.addParameter("lat", parameters.get("latitude"));
                                                                            if (parameters.containsKey("longitude")) volley.addParameter("lon", parameters.get("longitude"));
                                                                        }
                                                                        if (parameters.containsKey("userRequests")) volley.addParameter("user_requests", parameters.get("userRequests"));
                                                                        if (parameters.containsKey("followedRequests")) volley.addParameter("followed_requests", parameters.get("followedRequests"));
                                                                        if (parameters.containsKey("votedRequests")) volley.addParameter("voted_requests", parameters.get("votedRequests"));
                                                                        if (parameters.containsKey("commentedRequests")) volley.addParameter("commented_requests", parameters.get("commentedRequests"));
                                                                        volley.addParameter("bundle_id", application.getPackageName());
                                                                        if (application.getApiKey() != null && !application.getApiKey().equals("")) {
                                                                            volley.addParameter("api_key", application.getApiKey());
                                                                        }
                                                                        volley.addParameter("locale", RequestListService.this.getResources().getConfiguration().locale.getLanguage());
                                                                        // Last stage: fills Model.followedRequestsList and
                                                                        // then broadcasts that the lists are ready.
                                                                        Response.Listener<String> followedRequestsListener = new Response.Listener<String>() {
                                                                            boolean started = true;
                                                                            @Override
                                                                            public void onResponse(String response) {
                                                                                Log.d("HttpClientGetVolley - getFollowedRequestList() - Success", "response = " + response);

                                                                                // Only a non-empty body leads to the broadcast. A
                                                                                // null or empty third response ends the work without
                                                                                // notifying anyone.
                                                                                if (response != null && !response.isEmpty()){
                                                                                    new Thread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {
                                                                                                JSONParser jsonParser = new JSONParser(response);
                                                                                                // With a non-success status, the list is left as it
                                                                                                // was, but control still reaches the broadcast
                                                                                                // below.
                                                                                                if (jsonParser.getApiStatus().getType().equals("success")){
                                                                                                    JSONArray requestsArray = jsonParser.getResponse().getJSONArray("requests");

                                                                                                    // Cleared only after a success status, just before
                                                                                                    // refilling.
                                                                                                    Model.followedRequestsList.clear();

                                                                                                    DataStore dataStore = new DataStore(RequestListService.this);
                                                                                                    Location lastKnownLocation = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
                                                                                                    Location storedLocation = dataStore.lastLocation;

                                                                                                    Location location = storedLocation;
                                                                                                    if (CurrentLocation.isBetterLocation(lastKnownLocation, storedLocation))
                                                                                                        location = lastKnownLocation;

                                                                                                    // Default coordinates are used when neither stored
                                                                                                    // nor GPS location is available.
                                                                                                    if (location == null) {
                                                                                                        location = new Location("Default City");
                                                                                                        location.setLatitude(application.getDefaultLatitude());
                                                                                                        location.setLongitude(application.getDefaultLongitude());

                                                                                                    }

                                                                                                    // A malformed element is logged and skipped, as in
                                                                                                    // the earlier stages.
                                                                                                    for (int i = 0; i < requestsArray.length(); i++) {
                                                                                                        try {
                                                                                                            JSONObject obj = requestsArray.getJSONObject(i);
                                                                                                            JSONObject objRequest = obj.getJSONObject("request");

                                                                                                            RequestListVO item = new RequestListVO();
                                                                                                            item.setId(objRequest.getInt("id"));
                                                                                                            if (!objRequest.getString("image_thumbnail").equals("")) {
                                                                                                                item.setImage(objRequest.getString("image_thumbnail"));
                                                                                                            }
                                                                                                            item.setTitle(objRequest.getString("title"));
                                                                                                            item.setTimeStamp(objRequest.getString("date_created"));
                                                                                                            item.setAddress(formatAddress(objRequest));
                                                                                                            item.setStatus(objRequest.getString("status"));

                                                                                                            item.setLatitude(objRequest.getDouble("lat"));
                                                                                                            item.setLongitude(objRequest.getDouble("lon"));

                                                                                                            Location requestLocation = new Location("request");
                                                                                                            requestLocation.setLatitude(item.getLatitude());
                                                                                                            requestLocation.setLongitude(item.getLongitude());
                                                                                                            item.setDistance(formatDistance(location, requestLocation));

                                                                                                            item.setFollowersCount(objRequest.getInt("count_followers"));
                                                                                                            item.setCommentsCount(objRequest.getInt("count_comments"));
                                                                                                            if (objRequest.has("user_follows")){
                                                                                                                item.setUserFollowing(objRequest.getInt("user_follows") == 1);
                                                                                                            }
                                                                                                            if (objRequest.has("user_comments")){
                                                                                                                item.setUserComment(objRequest.getInt("user_comments") == 1);
                                                                                                            }
                                                                                                            if (objRequest.has("user_request")){
                                                                                                                item.setUserRequest(objRequest.getInt("user_request") == 1);
                                                                                                            }

                                                                                                            // Items are appended in response order to the
                                                                                                            // followed list.
                                                                                                            Model.followedRequestsList.add(item);

                                                                                                        } catch (JSONException e) {
                                                                                                            e.printStackTrace();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            } catch (JSONException e) {
                                                                                                // Unlike the earlier stages, a JSONException here is
                                                                                                // logged and execution continues to the broadcast.
                                                                                                // Receivers are therefore notified even when this
                                                                                                // list was not refilled.
                                                                                                e.printStackTrace();
                                                                                            }

                                                                                            // The broadcast is sent whenever the third body is
                                                                                            // non-empty, whatever its status.
                                                                                            // Model.EXTRA_INTENT_REQUEST_SERVICE serves as both
                                                                                            // the action and the extra key, with
                                                                                            // Model.gotUserProfile as the extra's value. The
                                                                                            // default category lets receivers registered for
                                                                                            // that action and category match it.
                                                                                            Intent intent = new Intent();
                                                                                            intent.setAction(Model.EXTRA_INTENT_REQUEST_SERVICE);
                                                                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                                                            intent.putExtra(Model.EXTRA_INTENT_REQUEST_SERVICE, Model.gotUserProfile);
                                                                                            RequestListService.this.sendBroadcast(intent);
                                                                                        }
                                                                                    }).start();
                                                                                }
                                                                            }
                                                                        };
                                                                        // Sends the third request; its listener is the only
                                                                        // place the broadcast is sent.
                                                                        volley.execute(followedRequestsListener);
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                    }
                                                }
                                            };
                                            // Sends the second request only after
                                            // Model.userRequestsList has been filled from a
                                            // success response.
                                            volley.execute(commentedRequestsListener);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                };
                // Starts the chain; the nested listeners above do all remaining work.
                volley.execute(userRequestsListener);
            }
        }
    }

    /**
     * Builds one address line from the request's address, location and zipcode, in that order.
     * Each key that is absent, or whose text is "null", is skipped. Address and location each add
     * a trailing space and zipcode adds none, so {address:"12 Main St", location:"Springfield"}
     * yields "12 Main St Springfield ", and an object with none of the keys yields "". A
     * JSONException stops any further parts but still returns what was built so far.
     */
    static String formatAddress(JSONObject item){
        String result = "";

        try {
            // Comparing against the text "null" drops values that read as that word, so they never
            // appear in the shown address.
            if (item.has("address") && item.getString("address") != null
                    && !item.getString("address").contentEquals("null")){
                result = result + item.getString("address") + " ";
            }
            if (item.has("location") && item.getString("location") != null
                    && !item.getString("location").contentEquals("null")){
                result = result + item.getString("location") + " ";
            }
            // Zipcode is appended last and without a trailing space, so an address ending in a
            // zipcode has no trailing blank.
            if (item.has("zipcode") && item.getString("zipcode") != null
                    && !item.getString("zipcode").contentEquals("null")){
                result = result + item.getString("zipcode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result may end with a space when zipcode is missing; callers store it as is.
        return result;
    }

    /**
     * Converts the straight-line distance between the two points into miles, rounded to two
     * decimals, with a " mi" suffix. location must not be null; every caller ensures this with the
     * default-coordinate fallback.
     */
    static String formatDistance(Location location, Location requestLocation){
        // distanceTo returns metres as a float, and multiplying by the factor converts to miles.
        // For example, 500 m times 0.000621371192 gives about 0.3107 mi.
        double distance = location.distanceTo(requestLocation) * 0.000621371192; // 0.000621371192 = conversion factor to convert m to mile
        // %.2f rounds half-up to two places using the default locale, so 0.3107 becomes "0.31". In
        // locales that use a decimal comma it becomes "0,31".
        String succinctDistance = String.format("%.2f", distance);

        // Callers store this text directly on the item; no numeric distance is kept.
        return succinctDistance + " mi";
    }
}
