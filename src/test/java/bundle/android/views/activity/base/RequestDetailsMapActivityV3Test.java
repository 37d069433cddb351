/*
 * Robolectric tests of the request map that opens from the request list's Map menu item. The map
 * should place one marker per listed request, in list order, and a marker's info window should
 * show that request's fields and start its details screen. Each test starts a fresh ApiServer and
 * stops it afterwards, so server changes never carry into the next test. openMap needs a list
 * already loaded by RequestListActivityV3Test.openList, and map, markerTitles and text are small
 * lookups the test builds on.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.model.vo.Model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestDetailsMapActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the map from the request list's Map item, once the nearby requests it shows have arrived. */
    static RequestDetailsMapActivityV3 openMap(final RequestListActivityV3 list) throws Exception {
        // The Map item is clicked only once the shared Model.requestsList and the list's adapter
        // hold the same number of requests, so the map is built from complete data rather than a
        // partial load.
        assertTrue(AppHost.waitFor(() -> Model.requestsList.size() == list.requestListView.getAdapter().getCount(), 20000));
        shadowOf(list).clickMenuItem(R.id.action_map);
        // AppHost.next returns the activity started from the list, and the cast throws if the menu
        // item opened a different screen.
        return (RequestDetailsMapActivityV3) AppHost.next(list);
    }

    static GoogleMap map(Activity activity) {
        // The GoogleMap comes from the fragment with id R.id.map, so this only works for an
        // activity whose layout holds that SupportMapFragment.
        return ((SupportMapFragment) ((RequestDetailsMapActivityV3) activity).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
    }

    static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        // Titles keep the order of getStandInMarkers, so the equality check in the test verifies
        // marker order as well as which markers exist.
        for (Marker marker : map.getStandInMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsOneMarkerPerRequestAndItsInfoWindowOpensTheDetails() throws Exception {
        RequestDetailsMapActivityV3 activity = openMap(RequestListActivityV3Test.openList());
        GoogleMap map = map(activity);

        assertEquals(Arrays.asList("Deep pothole by the library", "Streetlight out on Broadway",
                "Graffiti on the underpass wall", "Large limb across the sidewalk", "Broken swing at the park"),
                markerTitles(map));
        Marker pothole = map.getStandInMarkers().get(0);
        // The first marker's latitude must match the server's stored request 1001 within 1e-6,
        // which ties marker 0 to that request and not just to its title.
        assertEquals(server.request(1001).lat, pothole.getPosition().latitude, 1e-6);

        pothole.showInfoWindow();
        ViewGroup panel = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // showInfoWindow adds its view to the fragment's view, so the last child is taken as the
        // window that just opened.
        View window = panel.getChildAt(panel.getChildCount() - 1);
        assertEquals("Deep pothole by the library", text(window, R.id.textTitle));
        // Only the first 12 characters are compared, so whatever the address text carries after
        // the street line does not affect the test.
        assertEquals("101 W 5th St", text(window, R.id.textAddress).substring(0, 12));
        assertEquals("Submitted", text(window, R.id.textStatus));
        assertEquals("3 days ago", text(window, R.id.textTime));
        assertEquals("1", text(window, R.id.textNumThumbs));

        // Clicking the window must start the details screen for 1001, the same request as marker
        // 0.
        AppHost.click(window);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestDetailsActivityV3.class.getName(), details.getComponent().getClassName());
        assertEquals(1001, details.getIntExtra("request_id", 0));
    }
}
