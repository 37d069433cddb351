/*
 * Shared helpers that move through the new-request flow by tapping real views. home waits for the
 * widget rows, tapHomeRow and tap click rows by their shown text, types and map take the activity
 * just started and wait until it has loaded, and confirm submits the map and takes the screen it
 * starts. Each wait is an assertion on AppHost.waitFor with a 20000 ms limit, so a stalled screen
 * fails the calling test instead of hanging it. Calls must follow the flow's order, since each
 * helper takes the activity started by the step before.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;

import com.raltanex.plainview_tx.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps of a new request as a user takes them, from the app's start to the confirmation
 * screen, for the tests of the request type, map and confirmation screens.
 */
final class NewRequestSteps {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private NewRequestSteps() {
    }

    /** Launches the app and waits for Home's rows. */
    static Activity home() throws Exception {
        final Activity main = AppHost.launch().get();
        assertTrue(AppHost.waitFor(() -> MainScreenTest.homeRows(main).size() > 0, 20000));
        return main;
    }

    /** Taps the Home row with that title; the first row is the new-request button. */
    static void tapHomeRow(Activity main, String title) {
        ListView list = (ListView) main.findViewById(R.id.widgetsListView);
        // The index counts rows without headers, so the header count is added back to get the
        // adapter position; a missing title gives -1.
        int row = MainScreenTest.homeRows(main).indexOf(title);
        View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        // Row 0 is the button row and is clicked on its button layout; every other row is clicked
        // on its lower layout.
        AppHost.click(view.findViewById(row == 0 ? R.id.newRequestButtonLinearLayout : R.id.lowerLayout));
    }

    /** Opens the request type screen that was started, once it lists types. */
    static RequestTypeListActivityV3 types(Activity from) throws Exception {
        final RequestTypeListActivityV3 types = (RequestTypeListActivityV3) AppHost.next(from);
        // The types come from the server, so the screen is returned only once it lists at least
        // one.
        assertTrue(AppHost.waitFor(() -> !shown(types).isEmpty(), 20000));
        return types;
    }

    /** The names the request type list shows, in order. */
    static List<String> shown(RequestTypeListActivityV3 types) {
        ListView list = (ListView) types.findViewById(R.id.requestTypeList);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.requestTypeTitle)).getText().toString());
        }
        return names;
    }

    /** Taps the request type or category with that name. */
    static void tap(RequestTypeListActivityV3 types, String name) {
        // The click goes to the position of the name in the shown list; a name that is absent
        // gives position -1.
        shadowOf((ListView) types.findViewById(R.id.requestTypeList)).performItemClick(shown(types).indexOf(name));
    }

    /** Opens the map screen that was started for a result, once it shows the address of its centre. */
    static NewRequestMapActivityV3 map(Activity from) throws Exception {
        final NewRequestMapActivityV3 map = (NewRequestMapActivityV3) AppHost.next(from);
        // Idle waits for the centre's address, so callers get a map that is ready to read.
        idle(map);
        return map;
    }

    /** Waits until the map shows an address and its geocoding is done (submit is enabled again). */
    static void idle(final NewRequestMapActivityV3 map) {
        // The null check lets the wait poll before addressInput is assigned; an enabled submit is
        // taken as geocoding being over.
        assertTrue(AppHost.waitFor(() -> map.addressInput != null && map.addressInput.length() > 0
                && map.findViewById(R.id.requestSubmitAccept).isEnabled(), 20000));
    }

    /** Drags the map by the given pixels, as a finger would. */
    static void drag(NewRequestMapActivityV3 map, float dx, float dy) {
        View mapView = map.findViewById(R.id.mapLayout);
        long now = SystemClock.uptimeMillis();
        // Down, move and up all start at (100, 100) with the same down time, so mapLayout sees one
        // gesture that ends offset by dx and dy, 100 ms after it began.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** Taps "use this location" and opens the confirmation screen it leads to. */
    static RequestConfirmationV3 confirm(final NewRequestMapActivityV3 map) throws Exception {
        AppHost.click(map.findViewById(R.id.requestSubmitAccept));
        // Peeking leaves the started activity in place for AppHost.next to take below.
        assertTrue(AppHost.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null, 20000));
        return (RequestConfirmationV3) AppHost.next(map);
    }

    /** From the app's start: Home's new-request row, the types along the path, the map. */
    static NewRequestMapActivityV3 newRequestMap(String... path) throws Exception {
        Activity main = home();
        tapHomeRow(main, "Report an Issue");
        RequestTypeListActivityV3 types = types(main);
        // All names are tapped in the same type screen, in order, so a path can go through a
        // category to a type inside it.
        for (String name : path) {
            tap(types, name);
        }
        return map(types);
    }

    /** As newRequestMap, then the map's centre is used: the confirmation screen. */
    static RequestConfirmationV3 newRequest(String... path) throws Exception {
        return confirm(newRequestMap(path));
    }

    /** The message of the dialog shown last, or null when none is showing. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but was dismissed gives null here, unlike
        // LoginActivityV3Test.alertText, which ignores whether it is showing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString() : null;
    }
}
