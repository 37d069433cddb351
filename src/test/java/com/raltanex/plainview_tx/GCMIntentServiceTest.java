/*
 * Robolectric tests of GCMIntentService. Server notifications are delivered as c2dm RECEIVE
 * intents carrying type, title and route_url, and the tests inspect the notifications posted and
 * the intent each would open. Comment pushes open the request's comments, status pushes its
 * details, and other pushes a web page. Notifications for requests are posted under the request
 * id, and the announcement under id 1. A signed-in user's server-side push settings decide which
 * pushes are shown, and logging out clears the registration and sends the old device token to the
 * server. launchRegistered must run before push, since pushes are meaningful only once the app
 * holds a device token.
 */
package com.raltanex.plainview_tx;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import bundle.android.AppHost;
import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.Model;
import bundle.android.views.WebViewActivity;
import bundle.android.views.activity.base.RequestCommentsActivityV3;
import bundle.android.views.activity.base.RequestDetailsActivityV3;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.ApiServer;
import stubserver.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private ApiServer server;
    /**
     * RuntimeEnvironment.getApplication is read when the test instance is built, and JUnit builds
     * one instance per test, so app is that test's application.
     */
    private final PublicStuffApplication app = (PublicStuffApplication) RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void startServer() {
        server = AppHost.startServer();
        // The shadow collects every notification posted, so tests can fetch one by id or count
        // them all.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app and waits until the push stand-in has handed it a registration id. */
    private Activity launchRegistered() throws Exception {
        Activity main = AppHost.launch().get();
        // The device token is set once registration completes, so an empty token means the app is
        // not yet registered.
        assertTrue(AppHost.waitFor(() -> !app.getDeviceToken().isEmpty(), 20000));
        return main;
    }

    /** Delivers the user's newest server notification as the push service would: a RECEIVE intent to GCMIntentService. */
    private void push(String email) {
        // get(0) takes the first notification the server lists for that account, and only type,
        // title and route_url go into the intent.
        Entities.Notification n = server.notificationsFor(email).get(0);
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(app, GCMIntentService.class.getName())
                .putExtra("type", n.typeName).putExtra("title", n.title).putExtra("route_url", n.routeUrl));
        // Under Robolectric, startService only records the intent; the checks that follow rely on
        // AppHost.runStartedServices to deliver it.
        AppHost.runStartedServices();
    }

    private static Intent opens(Notification notification) {
        // The saved intent is what the notification's PendingIntent would start when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aCommentPushShowsANotificationThatOpensThatRequestsComments() throws Exception {
        launchRegistered();
        server.addCommentAs("sam@example.com", 1001, "The crew filled it this morning.");

        push("jane@example.com");

        // The notification is posted under id 1001, the request's id, so pushes about different
        // requests do not replace each other.
        Notification shown = notifications.getNotification(1001);
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("sam_neighbor commented on \"Deep pothole by the library\"", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = opens(shown);
        assertEquals(RequestCommentsActivityV3.class.getName(), open.getComponent().getClassName());
        assertEquals(1001, open.getIntExtra("request_id", 0));
        // Building the comments activity from that intent must make it request comments_list for
        // 1001, which proves the extra is used.
        Robolectric.buildActivity(RequestCommentsActivityV3.class, open).setup();
        assertTrue(AppHost.waitFor(() -> !server.calls("comments_list").isEmpty(), 20000));
        assertEquals("1001", server.calls("comments_list").get(0).params.get("request_id"));
    }

    @Test
    public void aStatusPushOpensTheDetailsAndAnyOtherPushTheWebPage() throws Exception {
        launchRegistered();
        server.setRequestStatus(1002, "Closed");
        push("sam@example.com");
        server.addAnnouncement("Street fair", "Main Street is closed on Saturday.", server.origin() + "/pages/fair.html");
        push("sam@example.com");

        Intent details = opens(notifications.getNotification(1002));
        assertEquals(RequestDetailsActivityV3.class.getName(), details.getComponent().getClassName());
        assertEquals(1002, details.getIntExtra("request_id", 0));
        // The announcement has no request, so its notification is looked up under id 1 and opens
        // the web page with its url and title.
        Intent page = opens(notifications.getNotification(1));
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.origin() + "/pages/fair.html", page.getStringExtra("url"));
        assertEquals("Street fair", page.getStringExtra("title"));
    }

    @Test
    public void aSignedInUsersPushSettingsGateThePushes() throws Exception {
        // Comment pushes are turned off on the server before sign-in, so the app loads the
        // disabled setting with the profile.
        server.user("jane@example.com").pushSettings.requestsComments = false;
        AppHost.signedIn(server, "jane@example.com");
        launchRegistered();
        // The push is sent only after the app has loaded the user's push settings; earlier, the
        // comment push could be judged without them.
        assertTrue(AppHost.waitFor(() -> Model.userPushSettings.getRequestsAllChanges(), 20000));

        server.addCommentAs("sam@example.com", 1001, "Any news?");
        push("jane@example.com");
        // No notification appears for the comment, while the status change below still produces
        // one.
        assertEquals(0, notifications.size());

        server.setRequestStatus(1001, "Closed");
        push("jane@example.com");
        assertEquals(RequestDetailsActivityV3.class.getName(), opens(notifications.getNotification(1001)).getComponent().getClassName());
    }

    @Test
    public void logOutUnregistersFromPush() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        Activity main = launchRegistered();
        String token = app.getDeviceToken();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = AppHost.next(main);

        ((ViewGroup) settings.findViewById(R.id.my_view_footer)).getChildAt(0).performClick();

        assertTrue(AppHost.waitFor(() -> app.getDeviceToken().isEmpty() && !server.calls("user_logout").isEmpty(), 20000));
        // GCMRegistrar's stored registration id is emptied too, not only the app's own device
        // token.
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        // The token was captured before log out, and the user_logout call must carry it so the
        // server can drop that device.
        assertEquals(token, server.calls("user_logout").get(0).params.get("device_token"));
    }
}
