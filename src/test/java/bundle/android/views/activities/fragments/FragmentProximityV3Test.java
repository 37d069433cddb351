/*
 * Covers the Nearby screen, drawer row 1, which lists requests from the server's requests_list
 * call ordered by distance. openNearby taps the row and waits up to 20 seconds for the request
 * list to exist and hold rows, and rows reads each title through the adapter. The tests check the
 * order without a location fix and with a fix saved in preferences, the empty view when the server
 * has no requests, and that a reload after signing in empties a list that was already filled.
 * server.calls records the parameters the app sent, which shows which position was used and that
 * the reload happened.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.views.activity.base.RequestDetailsActivityV3;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentProximityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the Nearby row of the drawer and waits until the list has rows. */
    static ListView openNearby(Activity main) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // The list view is looked up inside the wait and checked for null before its count, since
        // it is not there until the Nearby screen is shown.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.requestsListView) != null
                && ((ListView) main.findViewById(R.id.requestsListView)).getCount() > 0, 20000));
        return (ListView) main.findViewById(R.id.requestsListView);
    }

    static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void nearbyListsTheCitysRequestsNearestFirstAndOpensOne() throws Exception {
        Activity main = AppHost.launch().get();
        ListView list = openNearby(main);

        // no fix: the server orders them from the city's centre (request 1004 is private)
        assertEquals(Arrays.asList("Deep pothole by the library", "Streetlight out on Broadway",
                "Graffiti on the underpass wall", "Large limb across the sidewalk", "Broken swing at the park"), rows(list));
        assertEquals(View.GONE, main.findViewById(R.id.requestsListViewEmpty).getVisibility());
        // Row 1 is the second title, request 1002; its tap must start the details screen with that
        // id.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestDetailsActivityV3.class.getName(), details.getComponent().getClassName());
        assertEquals(1002, details.getIntExtra("request_id", 0));
    }

    @Test
    public void withNoNewFixNearbyOrdersFromTheFixStoredInAnEarlierRun() throws Exception {
        // as LocationListenerAgent stored it: by the park on Dimmitt Rd
        RuntimeEnvironment.getApplication().getSharedPreferences("raltaNexPrefs", Context.MODE_PRIVATE).edit()
                .putString("lat", "34.212").putString("lon", "-101.718").commit();
        ListView list = openNearby(AppHost.launch().get());

        assertEquals(Arrays.asList("Broken swing at the park", "Streetlight out on Broadway", "Deep pothole by the library",
                "Large limb across the sidewalk", "Graffiti on the underpass wall"), rows(list));
        // The stored latitude string is sent unchanged as the "lat" parameter of the first list
        // call, which ties the order above to the stored position.
        assertEquals("34.212", server.calls("requests_list").get(0).params.get("lat"));
    }

    @Test
    public void nearbyShowsTheEmptyViewWhenTheServerHasNoRequests() throws Exception {
        server.stop();
        // Restarted from a seed without requests and comments, so the list call returns nothing.
        server = AppHost.startServerWithout("requests", "comments");
        Activity main = AppHost.launch().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);

        // With no rows to wait for, the wait instead keys on the server having received the list
        // call.
        assertTrue(AppHost.waitFor(() -> !server.calls("requests_list").isEmpty(), 20000));
        AppHost.waitFor(() -> false, 500); // the reply is parsed on a thread of its own, then broadcast
        ListView list = (ListView) main.findViewById(R.id.requestsListView);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.requestsListViewEmpty).getVisibility());
    }

    @Test
    public void nearbyEmptiesWhenTheNextReplyHasNoRequests() throws Exception {
        Activity main = AppHost.launch().get();
        ListView list = openNearby(main);
        // the city has since cleared its requests; logging in loads Nearby again
        server.stop();
        // install puts the new server in place of the old one, so the app's later calls reach the
        // empty seed; list still refers to the view filled from the first server.
        server = ApiServer.startWithSeed(AppHost.seedWithout("requests", "comments")).install();
        shadowOf(main).clickMenuItem(R.id.action_login);
        Activity login = AppHost.next(main);
        ((EditText) login.findViewById(R.id.my_view_editemailaddress)).setText("jane@example.com");
        ((EditText) login.findViewById(R.id.my_view_editpassword)).setText("password123");
        // Signing in with these credentials is what makes the app load Nearby again.
        AppHost.click(login.findViewById(R.id.my_view_linearlogin));

        // The reload is recognised by a requests_list call that carries a "nearby" parameter.
        assertTrue(AppHost.waitFor(() -> server.calls("requests_list").stream().anyMatch(c -> c.params.containsKey("nearby")), 20000));
        AppHost.waitFor(() -> false, 500); // the reply is parsed on a thread of its own, then broadcast
        // The same ListView that was filled earlier must now show zero rows, so an empty reply has
        // to clear the old rows rather than leave them in place.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.requestsListViewEmpty).getVisibility());
    }
}
