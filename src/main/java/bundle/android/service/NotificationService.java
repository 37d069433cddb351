/*
 * Fetches the user's notifications and publishes them as one V3NotificationResponse in the shared
 * Model.notificationsArrayList. onHandleIntent clears Model.gotNotification, sends a GET to the
 * user_sync_notifications endpoint, and the listener passes the reply text to a new thread. That
 * thread rebuilds the list under its lock. It then sets Model.gotNotification and broadcasts
 * Model.gotUserNotification under the Model.EXTRA_INTENT_SERVICE action, whether or not parsing
 * succeeded.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.V3NotificationResponse;
import bundle.android.model.vo.V3NotificationStatus;
import bundle.android.model.vo.V3Notifications;

import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends IntentService {

    String logTag = NotificationService.class.getName();

    private PublicStuffApplication application;
    /**
     * Holds this instance so the anonymous parsing thread can send the broadcast through it.
     */
    private NotificationService service;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        service = this;
        application = (PublicStuffApplication) getApplicationContext();
        // gotNotification reads false from here until the parsing thread finishes, which marks a
        // fetch as pending.
        Model.gotNotification=false;
        HttpClientGetVolley httpClientGetVolley = new HttpClientGetVolley(application, new ApiRequestHelper("user_sync_notifications"));
        // api_key is added only when the application holds a non-empty key; bundle_id is always
        // sent.
        if (application.getApiKey() != null && !application.getApiKey().equals("")) {
            httpClientGetVolley.addParameter("api_key", application.getApiKey());
        }
        httpClientGetVolley.addParameter("bundle_id", application.getPackageName());
        httpClientGetVolley.execute(new Response.Listener() {
            @Override
            public final void onResponse(Object obj) {
                final String str = (String) obj;
                Log.d("HttpClientGetVolley - getNotificationData() - Success", "response = " + str);
                // Parse the response on a background thread and broadcast the result
                new Thread(new Runnable() {
                    public void run() {
                        // One reply at a time rebuilds the shared list, so two replies that arrive close
                        // together leave one response entry.
                        synchronized (Model.notificationsArrayList) {
                            // The list is emptied first, so an empty reply or a parse failure
                            // leaves it empty rather than still holding the previous result.
                            Model.notificationsArrayList.clear();

                            // A null or empty body adds nothing, but still reaches the broadcast
                            // below with an empty list.
                            if (str == null || str.isEmpty()) {

                            } else {
                                try {
                                    JSONObject responseJSONObject = new JSONObject(str);

                                    JSONObject jsonObjectResponse = responseJSONObject.getJSONObject("response");
                                    JSONArray jsonArray = jsonObjectResponse.getJSONArray("notifications");
                                    // Notifications are gathered locally and reach the shared list
                                    // only after the status has been read. If a field is missing
                                    // in any notification or in the status, the exception is
                                    // logged and nothing is added.
                                    ArrayList<V3Notifications> v3NotificationsArrayList = new ArrayList<>();
                                    for (int i=0; i < jsonArray.length(); i++) {
                                        JSONObject notificationObject = jsonArray.getJSONObject(i).getJSONObject("notification");

                                        int id = notificationObject.getInt("id");
                                        String title = notificationObject.getString("title");
                                        String message = notificationObject.getString("message");
                                        boolean is_read = notificationObject.getBoolean("is_read");
                                        String archived = notificationObject.getString("archived");
                                        int type_id = notificationObject.getInt("type_id");
                                        String type_name = notificationObject.getString("type_name");
                                        String route_url = notificationObject.getString("route_url");
                                        String dateCreated = notificationObject.getString("date_created");
                                        String dateRead = notificationObject.getString("date_read");
                                        // The unread count is written once per notification, so
                                        // the last entry's value wins, and a missing key writes 0.
                                        // With no notifications the count is left unchanged.
                                        Model.userInfo.setUnreadNotificationCount(notificationObject.optInt("unread_notification_count",0));

                                        V3Notifications v3Notifications = new V3Notifications(id , title , message , is_read , archived , type_id ,
                                                type_name, dateCreated, dateRead , route_url);
                                        v3NotificationsArrayList.add(v3Notifications);
                                    }

                                    JSONObject statusObject = jsonObjectResponse.getJSONObject("status");
                                    String status = statusObject.getString("type");
                                    String status_message = statusObject.getString("message");
                                    int code = statusObject.getInt("code");
                                    String code_message = statusObject.getString("code_message");

                                    V3NotificationStatus v3NotificationStatus = new V3NotificationStatus(status, status_message, code, code_message);

                                    V3NotificationResponse v3NotificationResponse = new V3NotificationResponse();
                                    v3NotificationResponse.setStatus(v3NotificationStatus);
                                    v3NotificationResponse.setNotification(v3NotificationsArrayList);
                                    // The shared list ends with at most one element: the response
                                    // holding the status and every parsed notification.
                                    Model.notificationsArrayList.add(v3NotificationResponse);
                                } catch (Exception e) {
                                    Log.e(logTag, e.getMessage());
                                }
                            }
                        }
                        // The broadcast is built outside the lock and sent on every path, whether
                        // parsing succeeded or not, and gotNotification is set to true just before
                        // it goes out.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Model.EXTRA_INTENT_SERVICE);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Model.EXTRA_INTENT_SERVICE, Model.gotUserNotification);
                        Model.gotNotification=true;
                        service.sendBroadcast(broadcastIntent);

                    }
                }).start();
            }
        });
    }
}
