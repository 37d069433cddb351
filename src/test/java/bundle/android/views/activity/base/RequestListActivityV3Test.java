/*
 * Robolectric tests of the request list reached from Home's "Recent Requests" row. The list should
 * show the city's public requests nearest first, open the details of a tapped row, and fully
 * rebind a row the adapter reuses. openList drives the navigation from launch and waits for rows
 * to appear, and rowTitles reads what the adapter draws. Both are static so the map test can reuse
 * them. Each test gets its own ApiServer, so the request one test alters is back to normal in the
 * next.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;
import stubserver.Entities.ServiceRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestListActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the request list from Home's "Recent Requests" row and waits for its rows. */
    static RequestListActivityV3 openList() throws Exception {
        final Activity main = AppHost.launch().get();
        // Home's rows arrive from the server, so the row is looked up only after it appears, or
        // indexOf below would return -1.
        assertTrue(AppHost.waitFor(() -> MainScreenTest.homeRows(main).contains("Recent Requests"), 20000));
        ListView home = (ListView) main.findViewById(R.id.widgetsListView);
        // Adapter positions count header views before data rows. With one header and "Recent
        // Requests" third among the rows (index 2), the position is 1 + 2 = 3.
        int position = home.getHeaderViewsCount() + MainScreenTest.homeRows(main).indexOf("Recent Requests");
        // The click goes to lowerLayout inside a freshly built row, so it exercises the listener
        // the adapter attaches to that inner view, not the list's item click.
        AppHost.click(home.getAdapter().getView(position, null, home).findViewById(R.id.lowerLayout));
        final RequestListActivityV3 list = (RequestListActivityV3) AppHost.next(main);
        // Returns only once at least one row is loaded, so callers never read an empty list that
        // is still loading.
        assertTrue(AppHost.waitFor(() -> list.requestListView.getAdapter().getCount() > 0, 20000));
        return list;
    }

    /** The titles of the list's rows as they are drawn. */
    static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Each row is built with a null convertView, so every title comes from the adapter's data
        // and not from a reused view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listShowsTheCitysRequestsNearestFirstAndARowOpensItsDetails() throws Exception {
        RequestListActivityV3 list = openList();

        // every public request of the city (1004 is private), nearest to the city centre first
        assertEquals(Arrays.asList("Deep pothole by the library", "Streetlight out on Broadway",
                "Graffiti on the underpass wall", "Large limb across the sidewalk", "Broken swing at the park"),
                rowTitles(list.requestListView));
        // Position 1 is the second-nearest request, which the details check below expects to be
        // 1002.
        View row = list.requestListView.getAdapter().getView(1, null, list.requestListView);
        assertEquals("In progress", ((TextView) row.findViewById(R.id.textStatus)).getText().toString());

        // The started intent must carry 1002, the request drawn at position 1, proving the row
        // maps to its own request.
        list.requestListView.performItemClick(row, 1, 1);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(RequestDetailsActivityV3.class.getName(), details.getComponent().getClassName());
        assertEquals(1002, details.getIntExtra("request_id", 0));
    }

    @Test
    public void aRecycledRowShowsNothingOfItsEarlierRequest() throws Exception {
        // a request sent without an address, whose status the app does not know
        ServiceRequest bare = server.request(1001);
        // The server's copy of 1001 is changed before openList, so the list loads the request with
        // an empty address and an unrecognised status.
        bare.address = "";
        bare.city = "";
        bare.state = "";
        bare.zipcode = "";
        bare.status = "Closed";
        RequestListActivityV3 list = openList();

        // the list hands the row that showed 1002 ("In progress", 900 Broadway St) to 1001
        View row = list.requestListView.getAdapter().getView(1, null, list.requestListView);
        // Passing row as convertView makes the adapter rebind the view that showed 1002 for 1001.
        // Each assert checks that a field was overwritten and not left over from 1002.
        list.requestListView.getAdapter().getView(0, row, list.requestListView);
        assertEquals("Deep pothole by the library", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.textAddress)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.textStatus)).getText().toString());
        // An unknown status leaves the status text empty, yet the bottom bar still takes the
        // submitted colour rather than 1002's colour.
        assertEquals(list.getResources().getColor(R.color.status_submitted),
                ((ColorDrawable) row.findViewById(R.id.bottomElements).getBackground()).getColor());
    }
}
