/*
 * Drives the filter screen reached from the request map, against an API server started for each
 * test. Each test opens the list, then the map, then the filter from the map's menu, changes
 * controls and taps Apply. The apply helper clicks the button and also passes the filter's result
 * back to the map, then blocks until the latest dialog closes, so later asserts see the reloaded
 * markers. lastListCall reads the parameters of the newest requests_list call the server recorded,
 * which is the reload the filters caused. openFilter and apply are package static so other map
 * tests can reuse them.
 */
package bundle.android.views.activity.base;

import android.view.View;

import bundle.android.AppHost;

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
import java.util.Map;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityV3Test {

    /**
     * A new server is started before and stopped after every test, so calls recorded by one test
     * never show up in the next.
     */
    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the filter screen from the map's Filter item. */
    static FilterActivityV3 openFilter(RequestDetailsMapActivityV3 map) throws Exception {
        shadowOf(map).clickMenuItem(R.id.action_filter);
        // The screen is taken from what the map started, so the menu click has to come first.
        return (FilterActivityV3) AppHost.next(map);
    }

    /** Taps Apply, hands the filters to the map and waits until the map's reload has arrived. */
    static void apply(FilterActivityV3 filter, RequestDetailsMapActivityV3 map) {
        ArrayList<View> apply = new ArrayList<View>();
        // Apply is found by its label text rather than an id, and the first match is clicked.
        filter.getWindow().getDecorView().findViewsWithText(apply, filter.getString(R.string.filterApply), View.FIND_VIEWS_WITH_TEXT);
        AppHost.click(apply.get(0));
        // The click only finishes the filter screen; the map reloads only once its result is
        // handed over here.
        AppHost.returnResult(map, filter);
        // Polls for up to 20000 ms until the latest dialog is no longer showing.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
    }

    private Map<String, String> lastListCall() {
        List<stubserver.Entities.ApiCall> calls = server.calls("requests_list");
        // The last element is the newest call; if the map never reloaded the list is empty and
        // get(-1) throws IndexOutOfBoundsException.
        return calls.get(calls.size() - 1).params;
    }

    @Test
    public void pickingAStatusReloadsTheMarkersWithTheMatchingRequestsOnly() throws Exception {
        RequestDetailsMapActivityV3 map = RequestDetailsMapActivityV3Test.openMap(RequestListActivityV3Test.openList());
        FilterActivityV3 filter = openFilter(map);

        // Position 4 of the status spinner is the one expected to send status "Completed".
        filter.statusSpinner.setSelection(4);
        apply(filter, map);

        assertEquals("Completed", lastListCall().get("status"));
        assertEquals(Arrays.asList("Graffiti on the underpass wall", "Broken swing at the park"),
                RequestDetailsMapActivityV3Test.markerTitles(RequestDetailsMapActivityV3Test.map(map)));
    }

    @Test
    public void signedInUsersOwnRequestsReachTheMapAndTheList() throws Exception {
        // Signing in before the list opens is what enables the user checkboxes, which are disabled
        // in the third test.
        AppHost.signedIn(server, "jane@example.com");
        RequestListActivityV3 list = RequestListActivityV3Test.openList();
        RequestDetailsMapActivityV3 map = RequestDetailsMapActivityV3Test.openMap(list);
        FilterActivityV3 filter = openFilter(map);

        AppHost.click(filter.userRequestsBox);
        apply(filter, map);

        // her own requests, the private one too
        List<String> hers = Arrays.asList("Deep pothole by the library", "Lifted sidewalk slab", "Broken swing at the park");
        assertEquals(hers, RequestDetailsMapActivityV3Test.markerTitles(RequestDetailsMapActivityV3Test.map(map)));

        // Up hands the filtered requests back to the list
        shadowOf(map).clickMenuItem(android.R.id.home);
        // Handing the map's result to the list is what carries the filtered requests back to it.
        AppHost.returnResult(list, map);
        assertEquals(hers, RequestListActivityV3Test.rowTitles(list.requestListView));
    }

    @Test
    public void typeAndDistanceAreSentAndTheUsersListsNeedASignIn() throws Exception {
        RequestDetailsMapActivityV3 map = RequestDetailsMapActivityV3Test.openMap(RequestListActivityV3Test.openList());
        FilterActivityV3 filter = openFilter(map);
        // With nobody signed in, all three user-list boxes start disabled.
        assertTrue(!filter.userRequestsBox.isEnabled() && !filter.followedRequestsBox.isEnabled()
                && !filter.commentedRequestsBox.isEnabled());

        // The followed box is checked from code while it is disabled; the asserts below show no
        // followed_requests parameter is sent, while nearby is "1".
        filter.followedRequestsBox.setChecked(true);
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < filter.typeSpinner.getCount(); i++) {
            types.add(filter.typeSpinner.getItemAtPosition(i).toString());
        }
        // The type is picked by its shown name, so the server's order of types doesn't matter; a
        // missing name gives indexOf -1.
        filter.typeSpinner.setSelection(types.indexOf("Graffiti"));
        filter.radiusSpinner.setSelection(1);
        apply(filter, map);

        Map<String, String> call = lastListCall();
        // The type picked by name must reach the server as this request_type_id, and radius
        // position 1 as "1".
        assertEquals("208", call.get("request_type_id"));
        assertEquals("1", call.get("radius"));
        assertTrue(!call.containsKey("followed_requests") && "1".equals(call.get("nearby")));
        assertEquals(Arrays.asList("Graffiti on the underpass wall"),
                RequestDetailsMapActivityV3Test.markerTitles(RequestDetailsMapActivityV3Test.map(map)));
    }
}
