package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.model.vo.ImageDialogVO;
import bundle.android.model.vo.Model;
import bundle.android.views.elements.extendedviews.StatusBarView;

import com.facebook.Request;
import com.facebook.Session;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.raltanex.plainview_tx.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestDetailsActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        Session.setActiveSession(null);
        Session.setStandInUser(null);
        Request.getStandInPosts().clear();
        server.stop();
    }

    /** From the app's start: the Nearby row of the drawer, then the request's row, until its details are loaded. */
    static RequestDetailsActivityV3 openFromNearby(int requestId) throws Exception {
        final Activity main = AppHost.launch().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The drawer row is clicked with a freshly built view at position 1, which is the Nearby
        // entry.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        // rowOf gives -1 until the list has been loaded and holds the request, so this waits up to
        // 20 seconds for it.
        assertTrue(AppHost.waitFor(() -> rowOf((ListView) main.findViewById(R.id.requestsListView), requestId) >= 0, 20000));
        ListView list = (ListView) main.findViewById(R.id.requestsListView);
        int row = rowOf(list, requestId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        RequestDetailsActivityV3 details = (RequestDetailsActivityV3) AppHost.next(main);
        // The details count as loaded only once the title is set and the progress dialog is no
        // longer showing.
        assertTrue(AppHost.waitFor(() -> details.title != null && !details.progressDialog.isShowing(), 20000));
        return details;
    }

    private static int rowOf(ListView list, int requestId) {
        // Positions are matched through the static Model.requestsList, taken to be in the
        // adapter's order; a null list or adapter, or an id not present, gives -1.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (Model.requestsList.get(i).getId() == requestId) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(StatusBarView bar) throws Exception {
        // currentStatus is private, so it is read by reflection, and its toString value, for
        // example "STATUS_IN_PROGRESS", is compared.
        Field current = StatusBarView.class.getDeclaredField("currentStatus");
        current.setAccessible(true);
        return current.get(bar).toString();
    }

    /** The titles of the option list the screen shows last. */
    private static List<String> options() {
        // The latest dialog must be the app's option list; each item is an ImageDialogVO, and only
        // its title is kept.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_listview);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ImageDialogVO) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static void pickOption(int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_listview);
        // Clicks the item at that position of the latest option list with a freshly built view;
        // callers pass the option's index, 0 first.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The message of the app's alert shown last, or null. */
    static String alert() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMessage);
        // Gives null when the latest dialog has no alertMessage view, for example a platform
        // confirmation dialog.
        return message == null ? null : message.getText().toString();
    }

    private static void confirm() {
        // Presses the positive button of the latest platform alert and idles the main looper so
        // the work it posts runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewShowsTheRequestFromTheServer() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestDetailsActivityV3 details = openFromNearby(1002);

        assertEquals("Streetlight out on Broadway", text(details, R.id.my_view_textrequesttitle));
        assertEquals("#1002", text(details, R.id.my_view_textrequestcode));
        assertEquals("STATUS_IN_PROGRESS", status((StatusBarView) details.findViewById(R.id.my_view_status_bar_view)));
        assertEquals("Public request", text(details, R.id.my_view_textpublicrequest));
        assertEquals("900 Broadway St Plainview, TX 79072", text(details, R.id.my_view_textpublicaddress));
        assertTrue(text(details, R.id.my_view_textrequestpersonmessage).startsWith("sam_neighbor submitted an issue "));
        assertEquals("1 supporter", text(details, R.id.my_view_support_text));
        assertEquals("The light in front of the bank has been out for a week.", text(details, R.id.my_view_textdesc));
        assertEquals(server.origin() + "/images/seed-streetlight.png", details.imageThumbnailUrl);
        TableLayout fields = (TableLayout) details.findViewById(R.id.my_view_details);
        // Request 1002 has two custom field rows; the second holds "Light is flickering" with the
        // value "No".
        assertEquals(2, fields.getChildCount());
        TableRow second = (TableRow) fields.getChildAt(1);
        assertEquals("Light is flickering", ((TextView) second.findViewById(R.id.mName)).getText().toString());
        assertEquals("No", ((TextView) second.findViewById(R.id.mValue)).getText().toString());

        WebView map = (WebView) details.findViewById(R.id.map);
        // The map first loads the asset page; after 2 seconds of looper time the screen loads a
        // javascript: URL that places a marker at the request's stored latitude and longitude.
        assertEquals("file:///android_asset/requestdetails_map.html", shadowOf(map).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("javascript:placeSingleMarker('" + server.request(1002).lat + "','" + server.request(1002).lon + "')",
                shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void supportFollowsTheRequest() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestDetailsActivityV3 details = openFromNearby(1005);
        assertEquals("0 supporters", text(details, R.id.my_view_support_text));

        AppHost.click(details.findViewById(R.id.my_view_support_button));

        // Support from a signed-in user turns "0 supporters" into "1 supporter" and adds that user
        // to the request's followers.
        assertTrue(AppHost.waitFor(() -> text(details, R.id.my_view_support_text).equals("1 supporter"), 20000));
        assertTrue(server.request(1005).followers.contains(server.user("jane@example.com").id));
    }

    @Test
    public void flagAsksThenFlagsTheRequest() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestDetailsActivityV3 details = openFromNearby(1002);

        shadowOf(details).clickMenuItem(R.id.action_flag);
        // The flag is sent only after the confirmation alert is accepted; the wait checks that the
        // server recorded the user.
        assertEquals("Are you sure you want to flag this request?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();

        assertTrue(AppHost.waitFor(() -> server.request(1002).flaggedBy.contains(server.user("jane@example.com").id), 20000));
    }

    @Test
    public void ownerMakesTheRequestPrivate() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestDetailsActivityV3 details = openFromNearby(1001);

        shadowOf(details).clickMenuItem(R.id.action_flag);
        // The owner sees three options, and option 1, "Make private", changes the label once the
        // server has stored the request as not visible.
        assertEquals(Arrays.asList("Flag as inappropriate", "Make private", "Mark as completed"), options());
        pickOption(1);
        confirm();

        assertTrue(AppHost.waitFor(() -> text(details, R.id.my_view_textpublicrequest).equals("Private request"), 20000));
        assertFalse(server.request(1001).visible);
    }

    @Test
    public void ownerCompletesTheRequest() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestDetailsActivityV3 details = openFromNearby(1001);

        shadowOf(details).clickMenuItem(R.id.action_flag);
        pickOption(2);
        confirm();
        RequestCloseActivityV3 close = (RequestCloseActivityV3) AppHost.next(details);
        close.commentInput.setText("Filled in this morning");
        // The second child (index 1) of the close screen input's parent is its submit button; once
        // the screen finishes, its result is handed back to the details.
        AppHost.click(((ViewGroup) close.commentInput.getParent()).getChildAt(1));
        assertTrue(AppHost.waitFor(close::isFinishing, 20000));
        AppHost.returnResult(details, close);

        assertEquals("Completed", server.request(1001).status);
        assertEquals("Filled in this morning", server.comments(1001).get(server.comments(1001).size() - 1).text);
        assertEquals("STATUS_COMPLETED", status((StatusBarView) details.findViewById(R.id.my_view_status_bar_view)));
        shadowOf(details).clickMenuItem(R.id.action_flag);
        // After completion the status bar shows STATUS_COMPLETED, and the options no longer offer
        // "Mark as completed".
        assertEquals(Arrays.asList("Flag as inappropriate", "Make private"), options());
    }

    @Test
    public void loggedOutSupportAndFlagLeadToRegistration() throws Exception {
        RequestDetailsActivityV3 details = openFromNearby(1002);

        AppHost.click(details.findViewById(R.id.my_view_support_button));
        // Logged out, support starts registration at once, while flag goes through the
        // confirmation and a login alert first; nothing is flagged on the server.
        assertEquals(RegistrationLauncherV3.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        shadowOf(details).clickMenuItem(R.id.action_flag);
        confirm();
        assertTrue(AppHost.waitFor(() -> "Please login to flag a request".equals(alert()), 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.alertConfirm).performClick();
        assertEquals(RegistrationLauncherV3.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.request(1002).flaggedBy.isEmpty());
    }

    @Test
    public void refusalsShowTheServersMessage() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        RequestDetailsActivityV3 details = openFromNearby(1001);

        // the city's staff closes it while the owner is on the closing screen
        shadowOf(details).clickMenuItem(R.id.action_flag);
        pickOption(2);
        confirm();
        RequestCloseActivityV3 close = (RequestCloseActivityV3) AppHost.next(details);
        // The status is changed on the server between opening the close screen and submitting, so
        // the server refuses and its message is shown while the close screen stays open.
        server.setRequestStatus(1001, "Completed");
        AppHost.click(((ViewGroup) close.commentInput.getParent()).getChildAt(1));
        assertTrue(AppHost.waitFor(() -> "This request is already completed".equals(alert()), 20000));
        assertFalse(close.isFinishing());

        // Sam's request turns private before Jane supports it
        RequestDetailsActivityV3 other = openFromNearby(1005);
        // The request turns private after its details were loaded, so the support is refused with
        // the server's message and no follower is added.
        server.request(1005).visible = false;
        AppHost.click(other.findViewById(R.id.my_view_support_button));
        assertTrue(AppHost.waitFor(() -> "This request is private".equals(alert()), 20000));
        assertTrue(server.request(1005).followers.isEmpty());
    }

    @Test
    public void shareByEmailOffersTheRequestsLink() throws Exception {
        RequestDetailsActivityV3 details = openFromNearby(1002);

        AppHost.click(details.findViewById(R.id.my_view_share_button));
        // Option 1, Email, starts a chooser that wraps a SEND intent whose text is the request's
        // link on the server and whose subject ends with the code and title.
        assertEquals(Arrays.asList("Facebook", "Email"), options());
        pickOption(1);

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.origin() + "/requests/1002", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("#1002: Streetlight out on Broadway"));
    }

    @Test
    public void shareOnFacebookPostsTheRequest() throws Exception {
        final JSONObject me = new JSONObject().put("id", "77").put("first_name", "Jane").put("last_name", "Doe");
        Session.setStandInUser(() -> me);
        RequestDetailsActivityV3 details = openFromNearby(1002);

        AppHost.click(details.findViewById(R.id.my_view_share_button));
        pickOption(0);

        assertTrue(AppHost.waitFor(() -> !Request.getStandInPosts().isEmpty(), 20000));
        Bundle post = Request.getStandInPosts().get(0);
        // The post's link uses a fixed site base rather than the server's origin, while the
        // picture comes from the server's image URL.
        assertEquals("http://www.citydesk.example/request/1002", post.getString("link"));
        assertEquals("CityDesk - Streetlight out on Broadway", post.getString("name"));
        assertEquals("The light in front of the bank has been out for a week.", post.getString("description"));
        assertEquals(server.origin() + "/images/seed-streetlight.png", post.getString("picture"));
        assertEquals("Posted successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapPanelOpensTheFullScreenLocation() throws Exception {
        RequestDetailsActivityV3 details = openFromNearby(1002);
        InputStream page = details.getAssets().open("requestdetails_map.html");
        // The \A delimiter makes the Scanner return the whole asset in one token, so both function
        // names can be looked for.
        String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("function placeSingleMarker(") && html.contains("Android.showBigMap("));

        // the page's tap hands the place it was given to the bridge named "Android"
        WebView map = (WebView) details.findViewById(R.id.map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The two groups capture the quoted latitude and longitude from the last loaded
        // javascript: URL, the same values the page's tap would hand to the bridge.
        Matcher placed = Pattern.compile("placeSingleMarker\\('(.*)','(.*)'\\)").matcher(shadowOf(map).getLastLoadedUrl());
        assertTrue(placed.find());
        ((RequestDetailsActivityV3.WebAppInterface) shadowOf(map).getJavascriptInterface("Android")).showBigMap(placed.group(1), placed.group(2));

        // The full-screen location shows exactly one marker, at the request's stored coordinates
        // to within 1e-9.
        RequestDetailsLocationActivityV3 location = (RequestDetailsLocationActivityV3) AppHost.next(details);
        SupportMapFragment fragment = (SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map);
        List<Marker> pins = fragment.getMap().getStandInMarkers();
        assertEquals(1, pins.size());
        assertEquals(server.request(1002).lat, pins.get(0).getPosition().latitude, 1e-9);
        assertEquals(server.request(1002).lon, pins.get(0).getPosition().longitude, 1e-9);
    }
}
