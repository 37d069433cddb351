/*
 * Checks the home screen's list of widgets loaded from the server. homeRows walks the list adapter
 * from past its header views to its end, builds each row fresh and reads either the button text or
 * the widget title, depending on which layout the row shows. NewRequestSteps reuses it to find
 * rows by title.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The texts of the home rows as they are drawn: the new-request button first, then the widget titles. */
    static List<String> homeRows(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.widgetsListView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        // The adapter of a list with header views counts them too, so real rows start at
        // getHeaderViewsCount().
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row whose new-request layout is visible is the button row and is read from
            // buttonText; every other row is a widget, read from widgetText.
            int text = row.findViewById(R.id.newRequestButtonLinearLayout).getVisibility() == View.VISIBLE ? R.id.buttonText : R.id.widgetText;
            rows.add(((TextView) row.findViewById(text)).getText().toString());
        }
        return rows;
    }

    @Test
    public void mainScreenShowsTheCitysActiveWidgetsOnly() throws Exception {
        final Activity main = AppHost.launch().get();

        // The rows come from the server, so the test waits until at least one exists.
        assertTrue(AppHost.waitFor(() -> homeRows(main).size() > 0, 20000));

        // widget 107 of the server's data is not active on mobile, so it has no row
        assertEquals(Arrays.asList("Report an Issue", "Streets & Sidewalks", "Recent Requests", "City Services",
                "Trash & Recycling", "Contact City Hall"), homeRows(main));

        // a widget's logo "request-list" names its icon, widget_request_list
        ListView list = (ListView) main.findViewById(R.id.widgetsListView);
        // Offset 2 past the headers is the third row, "Recent Requests" in the order asserted
        // above.
        View recentRequests = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
        ImageView icon = (ImageView) recentRequests.findViewById(R.id.widgetImage);
        // The icon is checked by the resource id its drawable was made from.
        assertEquals(R.drawable.widget_request_list, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
