/*
 * Exercises the Notifications screen reached from drawer row 2. openNotifications launches the
 * main activity, clicks that row and waits for the progress dialog to close, which marks the
 * service's reply as handled. The tests then read row titles through the list adapter, check the
 * empty-state text, and follow taps to started activities with assertStarted. Seed changes such as
 * an added comment or a changed status are made before openNotifications so that the fetched list
 * includes them.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.views.WebViewActivity;
import bundle.android.views.activity.base.RequestCommentsActivityV3;
import bundle.android.views.activity.base.RequestDetailsActivityV3;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentNotificationsV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the Notifications row of the drawer and waits until the service's report has closed the progress dialog. */
    static Activity openNotifications() throws Exception {
        Activity main = AppHost.launch().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // Checking for null first keeps the condition false, rather than throwing, until a dialog
        // has been shown; the wait ends only once that dialog is hidden again.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        return main;
    }

    static void assertStarted(Activity main, Class<?> activity, String extra, Object value) {
        // getNextStartedActivity removes the intent it returns, so successive calls check started
        // activities one by one; if none is left, the null intent fails with an exception rather
        // than an assertion.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getExtras().get(extra));
    }

    @Test
    public void notificationsListTheUsersEventsAndOpenWhatTheyAreAbout() throws Exception {
        server.addCommentAs("sam@example.com", 1001, "I hit it with my bike too.");
        server.setRequestStatus(1001, "In Progress");
        AppHost.signedIn(server, "jane@example.com");
        Activity main = openNotifications();

        ListView list = (ListView) main.findViewById(R.id.widgetsListView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each index, so titles are
            // read even for rows the ListView has not laid out.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.notificationTitle)).getText().toString());
        }
        // Comparing the whole list fixes the order of the rows as well as their titles.
        assertEquals(Arrays.asList("Request status changed", "sam_neighbor commented on a request", "New announcement",
                "cityworks commented on a request", "cityworks commented on a request", "cityworks commented on a request"), rows);
        assertEquals(View.GONE, main.findViewById(R.id.my_view_textnonotification).getVisibility());

        list.performItemClick(null, 0, 0);
        // Row 0, the status change, opens the details of request 1001 with its id as the extra.
        assertStarted(main, RequestDetailsActivityV3.class, "request_id", 1001);
        list.performItemClick(null, 1, 1);
        // the last started first: the comments over the details
        assertStarted(main, RequestCommentsActivityV3.class, "request_id", 1001);
        assertStarted(main, RequestDetailsActivityV3.class, "request_id", 1001);
        list.performItemClick(null, 2, 2);
        // The announcement row opens a web view on the route URL the server stored for that
        // notification, read back at index 2 to match the row tapped.
        assertStarted(main, WebViewActivity.class, "url", server.notificationsFor("jane@example.com").get(2).routeUrl);
    }

    @Test
    public void signedOutTheListShowsTheCitysAnnouncementOnly() throws Exception {
        Activity main = openNotifications();

        ListView list = (ListView) main.findViewById(R.id.widgetsListView);
        // Signed out, only the city-wide announcement comes back, so the list has exactly one row.
        assertEquals(1, list.getCount());
        assertEquals("New announcement", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notificationTitle)).getText().toString());
    }

    @Test
    public void noNotificationsShowsTheNoNotificationText() throws Exception {
        server.stop();
        // The server is restarted from a seed without announcements and comments, leaving nothing
        // to notify the signed-in user about.
        server = AppHost.startServerWithout("announcements", "comments");
        AppHost.signedIn(server, "jane@example.com");
        Activity main = openNotifications();

        assertEquals(View.VISIBLE, main.findViewById(R.id.my_view_textnonotification).getVisibility());
        // Both views are checked because the empty text replaces the list rather than appearing
        // alongside it.
        assertEquals(View.GONE, main.findViewById(R.id.widgetsListView).getVisibility());
    }
}
