/*
 * Checks the Profile screen, drawer row 3, which shows the user's name and avatar and three
 * request lists (submitted, commented, supported) switched by a spinner. Both tests open Profile
 * right after launch, before the profile and the lists have arrived, so they cover replies that
 * land after the screen is shown. The first test waits for everything to fill, walks the filter
 * through all three lists and opens a request. The second picks the Commented filter early and
 * checks that the late replies, in whichever order they come, leave that list showing.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.model.vo.RequestListVO;
import bundle.android.views.activity.base.RequestDetailsActivityV3;

import com.android.volley.toolbox.NetworkImageView;
import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentProfileV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The ids of the requests a list shows, top to bottom. */
    private static List<Integer> ids(ListView list) {
        // Reads the adapter's items as RequestListVO, so the order reflects the adapter's data
        // rather than what has been drawn.
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((RequestListVO) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    @Test
    public void profileShowsTheUsersThreeListsAndOpensARequest() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        final Activity main = AppHost.launch().get();
        // the user opens Profile at once, before the profile and the lists have arrived
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position 3 is the Profile row; a row view built from the drawer's adapter is passed in,
        // as a real tap would supply.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        AppHost.waitFor(() -> true, 0);
        final View profile = main.findViewById(R.id.my_view_profile_linear_layout);
        final ListView submitted = (ListView) main.findViewById(R.id.my_view_listsubmission);
        final ListView commented = (ListView) main.findViewById(R.id.my_view_listcommented);
        final ListView supported = (ListView) main.findViewById(R.id.my_view_listsupported);
        // INVISIBLE rather than VISIBLE here proves the tap was handled before the profile data
        // had arrived.
        assertEquals(View.INVISIBLE, profile.getVisibility());

        // The wait ends only when all four hold: the profile is shown and the three lists hold 3,
        // 1 and 1 requests from the seed.
        assertTrue(AppHost.waitFor(() -> profile.getVisibility() == View.VISIBLE && submitted.getAdapter().getCount() == 3
                && commented.getAdapter().getCount() == 1 && supported.getAdapter().getCount() == 1, 20000));
        assertEquals("jane_resident", ((TextView) main.findViewById(R.id.my_view_username)).getText().toString());
        final NetworkImageView avatar = (NetworkImageView) main.findViewById(R.id.my_view_user_avatar);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        // Volley's image loader hands over its replies 100 ms late
        assertTrue(AppHost.waitFor(() -> {
            // Each poll advances the main looper by 100 ms so that the delayed image replies are
            // delivered before the drawable is checked.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return avatar.getDrawable() != null;
        }, 10000));

        // submitted: 1001, 1004 (private) and 1006, newest first
        assertEquals(Arrays.asList(1001, 1004, 1006), ids(submitted));
        assertEquals(View.VISIBLE, submitted.getVisibility());
        Spinner filter = (Spinner) main.findViewById(R.id.my_view_spinnerfilter);
        // Filter position 1 is Commented: the commented list becomes visible and the submitted one
        // gone.
        filter.setSelection(1);
        AppHost.waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, commented.getVisibility());
        assertEquals(View.GONE, submitted.getVisibility());
        assertEquals(Arrays.asList(1002), ids(commented));
        // Filter position 2 is Supported.
        filter.setSelection(2);
        AppHost.waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, supported.getVisibility());
        assertEquals(Arrays.asList(1002), ids(supported));
        // the supported list is asked for as the requests the user follows
        assertTrue(server.calls("requests_list").stream().anyMatch(call -> "1".equals(call.params.get("followed_requests"))));

        // Tapping the only supported row must start the details screen for request 1002;
        // getIntExtra defaults to 0, so a missing extra fails the check.
        supported.performItemClick(supported.getAdapter().getView(0, null, supported), 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestDetailsActivityV3.class.getName(), details.getComponent().getClassName());
        assertEquals(1002, details.getIntExtra("request_id", 0));
    }

    @Test
    public void aProfileThatLoadsUnderTheCommentedFilterShowsTheCommentedList() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        final Activity main = AppHost.launch().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        AppHost.waitFor(() -> true, 0);
        // the user picks Commented before the profile and the lists have arrived
        ((Spinner) main.findViewById(R.id.my_view_spinnerfilter)).setSelection(1);
        final View profile = main.findViewById(R.id.my_view_profile_linear_layout);
        final ListView commented = (ListView) main.findViewById(R.id.my_view_listcommented);

        assertTrue(AppHost.waitFor(() -> profile.getVisibility() == View.VISIBLE && commented.getAdapter().getCount() == 1, 20000));
        AppHost.waitFor(() -> false, 500); // the lists' broadcast and the profile's, in either order
        assertEquals(View.VISIBLE, commented.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_view_listsubmission).getVisibility());
    }
}
