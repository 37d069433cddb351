/*
 * Fetches the service requests near the device and publishes them in the shared
 * Model.requestsList. onHandleIntent picks a position: a fresh GPS fix, the stored location or the
 * application's default coordinates. It then builds a GET for the requests_list endpoint and runs
 * it, and the success listener hands the reply text to a new thread. That thread checks the API
 * status and rebuilds the shared list under its lock, one RequestListVO per entry with its
 * distance from the position. It then broadcasts Model.gotUserNearByRequest under the
 * Model.EXTRA_INTENT_SERVICE action, and buildAddress joins the address fields of one entry.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Context;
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

public class NearByRequestService extends IntentService {

    /**
     * Set to the service itself each time an intent is handled, then used to open the DataStore.
     */
    private Context context;
    String logTag = NearByRequestService.class.getName();
    PublicStuffApplication application;
    DataStore dataStore;
    /**
     * Shared between onHandleIntent and the parsing thread, which reassigns it when the reply
     * arrives.
     */
    Location currentLocation;

    public NearByRequestService() {
        super("NearByRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;

        application = (PublicStuffApplication) getApplicationContext();
        dataStore = new DataStore(context);

        // A fresh fix from the GPS manager is kept only when isBetterLocation prefers it over the
        // stored location; otherwise the stored location is used, and that may itself be null.
        currentLocation = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
        if (!CurrentLocation.isBetterLocation(currentLocation, dataStore.lastLocation)) {
            currentLocation = dataStore.lastLocation;
        }

        double latitude, longitude;
        // With no location from either source, the application's default coordinates go into the
        // query instead.
        if (currentLocation == null) {
            latitude = application.getDefaultLatitude();
            longitude =application.getDefaultLongitude();
        } else {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        }

        // Each value put in this map is copied to the request below under its API name; for
        // example latitude goes out as lat and longitude as lon.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("client_id", "1438");
        parameters.put("nearby", "1");
        parameters.put("latitude", String.valueOf(latitude));
        parameters.put("longitude", String.valueOf(longitude));
        HttpClientGetVolley httpClientGetVolley = new HttpClientGetVolley(application, new ApiRequestHelper("requests_list"));
        if (parameters.containsKey("page")) {
            httpClientGetVolley.addParameter("page", parameters.get("page"));
        }
        if (parameters.containsKey("limit")) {
            httpClientGetVolley.addParameter("limit", parameters.get("limit"));
        }
        if (parameters.containsKey("radius")) {
            httpClientGetVolley.addParameter("radius", parameters.get("radius"));
        }
        if (parameters.containsKey("requestTypeId")) {
            httpClientGetVolley.addParameter("request_type_id", parameters.get("requestTypeId"));
        }
        if (parameters.containsKey("sortBy")) {
            httpClientGetVolley.addParameter("sort_by", parameters.get("sortBy"));
        }
        if (parameters.containsKey("status")) {
            httpClientGetVolley.addParameter("status", parameters.get("status"));
        }
        if (parameters.containsKey("afterTimestamp")) {
            httpClientGetVolley.addParameter("after_timestamp", parameters.get("afterTimestamp"));
        }
        if (parameters.containsKey("beforeTimestamp")) {
            httpClientGetVolley.addParameter("before_timestamp", parameters.get("beforeTimestamp"));
        }
        // lat and lon are added only inside the nearby branch, so a position is sent only together
        // with the nearby flag.
        if  (parameters.containsKey("nearby")) {
            httpClientGetVolley.addParameter("nearby", parameters.get("nearby"));
            if (parameters.containsKey("latitude")) {
                httpClientGetVolley.addParameter("lat", parameters.get("latitude"));
            }
            if (parameters.containsKey("longitude")) {
                httpClientGetVolley.addParameter("lon", parameters.get("longitude"));
            }
        }
        if (parameters.containsKey("client_id")) {
            httpClientGetVolley.addParameter("client_id", parameters.get("client_id"));
        }
        if (parameters.containsKey("userRequests")) {
            httpClientGetVolley.addParameter("user_requests", parameters.get("userRequests"));
        }
        if (parameters.containsKey("followedRequests")) {
            httpClientGetVolley.addParameter("followed_requests", parameters.get("followedRequests"));
        }
        if (parameters.containsKey("votedRequests")) {
            httpClientGetVolley.addParameter("voted_requests", parameters.get("votedRequests"));
        }
        if (parameters.containsKey("commentedRequests")) {
            httpClientGetVolley.addParameter("commented_requests", parameters.get("commentedRequests"));
        }
        // api_key is added only when the application holds a non-empty key, while bundle_id and
        // locale go on every call; locale is the language code of the current configuration, for
        // example en.
        if (application.getApiKey() != null && !application.getApiKey().equals("")) {
            httpClientGetVolley.addParameter("api_key", application.getApiKey());
        }
        httpClientGetVolley.addParameter("bundle_id", application.getPackageName());
        httpClientGetVolley.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
        // The listener receives the reply body as a String, and parsing and list building run on a
        // separate thread started from it.
        httpClientGetVolley.execute(new Response.Listener() {
            @Override
            public final void onResponse(Object obj) {
                String str = (String) obj;
                Log.d("HttpClientGetVolley - getRequestList() - Success", "response = " + str);

                // A null or empty body is dropped: the shared list keeps its previous contents and
                // no broadcast is sent.
                if (str != null && !str.isEmpty()) {
                    final String response = str;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONParser jsonParser;
                            try {
                                jsonParser = new JSONParser(response);
                                // Only a success status leads to rebuilding the list and
                                // broadcasting. A reply without a requests array throws
                                // JSONException, which is printed, and this also leaves the list
                                // as it was and sends no broadcast.
                                if (jsonParser.getApiStatus().getType().equals("success")) {
                                    JSONObject object = jsonParser.getResponse();
                                    JSONArray requests = object.getJSONArray("requests");
                                    // One reply at a time rebuilds the shared list, so two replies
                                    // that arrive close together do not mix their items.
                                    synchronized (Model.requestsList) {
                                        // The list is cleared only after the requests array has
                                        // been read, so a reply that fails before this point does
                                        // not wipe the previous results.
                                        Model.requestsList.clear();

                                        Location storedLocation;
                                        // The position is chosen again because the reply can
                                        // arrive after the request was sent. If reading either
                                        // source throws, the stored location is treated as null
                                        // for the comparison below.
                                        try {
                                            currentLocation = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
                                            storedLocation = dataStore.lastLocation;
                                        } catch (Exception e) {
                                            Log.e(logTag, e.getMessage());
                                            storedLocation = null;
                                        }
                                        if (!CurrentLocation.isBetterLocation(currentLocation, storedLocation)) {
                                            currentLocation = storedLocation;
                                        }
                                        // Falling back to the default coordinates lets every item
                                        // below get a distance, even when no location is known.
                                        if (currentLocation == null) {
                                            currentLocation = new Location("Default City");
                                            currentLocation.setLatitude(application.getDefaultLatitude());
                                            currentLocation.setLongitude(application.getDefaultLongitude());
                                        }

                                        for (int i = 0; i < requests.length(); i++) {
                                            // A JSONException on one entry, for example a missing
                                            // title or count, drops only that entry; the entries
                                            // before and after it are still added.
                                            try {
                                                JSONObject requestsObject = requests.getJSONObject(i).getJSONObject("request");
                                                RequestListVO single = new RequestListVO();

                                                single.setId(requestsObject.getInt("id"));

                                                // An empty thumbnail string leaves the image unset
                                                // on the item.
                                                if (!requestsObject.getString("image_thumbnail").equals("")) {
                                                    single.setImage(requestsObject.getString("image_thumbnail"));
                                                }

                                                single.setTitle(requestsObject.getString("title"));
                                                single.setTimeStamp(requestsObject.getString("date_created"));
                                                single.setAddress(buildAddress(requestsObject));
                                                single.setStatus(requestsObject.getString("status"));

                                                single.setLatitude(requestsObject.getDouble("lat"));
                                                single.setLongitude(requestsObject.getDouble("lon"));
                                                // distanceTo returns metres, and multiplying by
                                                // 0.000621371192 converts to miles. For example,
                                                // 1609.344 m gives 1.00 after two-decimal formatting
                                                // and is stored as "1.00 mi".
                                                Location requestLocation = new Location("request");
                                                requestLocation.setLatitude(single.getLatitude());
                                                requestLocation.setLongitude(single.getLongitude());

                                                //distance to mile
                                                single.setDistance(currentLocation == null ? null : String.format("%.2f",currentLocation.distanceTo(requestLocation) * 0.000621371192) + " mi");

                                                single.setFollowersCount(requestsObject.getInt("count_followers"));
                                                single.setCommentsCount(requestsObject.getInt("count_comments"));

                                                // Each user flag is set only when its key is
                                                // present; a value of 1 means true and any other
                                                // number false.
                                                if (requestsObject.has("user_follows")) {
                                                    single.setUserFollowing(requestsObject.getInt("user_follows") == 1);
                                                }
                                                if (requestsObject.has("user_comments")) {
                                                    single.setUserComment(requestsObject.getInt("user_comments") == 1);
                                                }
                                                if (requestsObject.has("user_request")) {
                                                    single.setUserRequest(requestsObject.getInt("user_request") == 1);
                                                }
                                                Model.requestsList.add(single);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // The broadcast is sent after the lock is released and after
                                    // every entry has been processed, so receivers find the
                                    // finished list.
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(Model.EXTRA_INTENT_SERVICE);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcastIntent.putExtra(Model.EXTRA_INTENT_SERVICE, Model.gotUserNearByRequest);
                                    sendBroadcast(broadcastIntent);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

    }

    /**
     * Joins address, location and zipcode, skipping any field that is absent or reads back as the
     * text null, which is what getString returns for a JSON null. For example, address "5 Oak St",
     * no location and zipcode "10001" give "5 Oak St 10001". If the zipcode is skipped, a trailing
     * space remains, as in "5 Oak St ". A JSONException stops at the failing field and returns
     * what was built so far.
     */
    static String buildAddress(JSONObject resultObject) {
        String address = "";
        try {
            if (resultObject.has("address") && resultObject.getString("address") != null && !resultObject.getString("address").contentEquals("null")) {
                address += resultObject.getString("address") + " ";
            }
            if (resultObject.has("location") && resultObject.getString("location") != null && !resultObject.getString("location").contentEquals("null")) {
                address += resultObject.getString("location") + " ";
            }
            if (resultObject.has("zipcode") && resultObject.getString("zipcode") != null && !resultObject.getString("zipcode").contentEquals("null")) {
                address += resultObject.getString("zipcode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return address;
    }
}
