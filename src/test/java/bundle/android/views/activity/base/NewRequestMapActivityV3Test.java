/*
 * Tests the new-request map screen, with geocoding handled by the DeviceGeocoder shadow and
 * address suggestions fetched from the server started per test. Most tests reach the map through
 * NewRequestSteps, wait until it shows the address of its centre, then type, drag or tap submit,
 * and check the address field, the camera, the dialogs and the draft handed to the confirmation
 * screen. Camera positions are read from the static googleMap field, which one test clears first.
 * Every wait is capped at 20000 ms by AppHost.waitFor.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;
import android.widget.ListPopupWindow;

import bundle.android.AppHost;
import bundle.android.model.vo.RequestDraftVO;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import stubserver.ApiServer;

import static bundle.android.views.activity.base.NewRequestSteps.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class NewRequestMapActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the app's start through the city details' new request, the type given, to the map. */
    private static NewRequestMapActivityV3 mapFromCityDetails(String type) throws Exception {
        Activity main = NewRequestSteps.home();
        shadowOf(main).clickMenuItem(R.id.action_city_details);
        Activity city = AppHost.next(main);
        // the new-request button follows the website/petition button
        ViewGroup buttons = (ViewGroup) city.findViewById(R.id.websitePetition).getParent();
        // The child right after websitePetition in the same parent is clicked, found by position
        // rather than by id.
        AppHost.click(buttons.getChildAt(buttons.indexOfChild(city.findViewById(R.id.websitePetition)) + 1));
        RequestTypeListActivityV3 types = NewRequestSteps.types(city);
        NewRequestSteps.tap(types, type);
        return NewRequestSteps.map(types);
    }

    @Test
    public void aPickedSuggestionIsTheRequestsPlace() throws Exception {
        final NewRequestMapActivityV3 map = mapFromCityDetails("Graffiti");
        assertEquals("101 W 5th St, Plainview, TX 79072, USA", map.addressInput.getText().toString());

        // the suggestions drop down in a window that is on screen and has the focus
        ViewRootImpl window = map.getWindow().getDecorView().getViewRootImpl();
        // These calls and the focus request come before setText, so the text changes in a visible,
        // focused window.
        window.dispatchAppVisibility(true);
        window.windowFocusChanged(true);
        map.addressInput.requestFocus();
        map.addressInput.setText("900 Bro");
        assertTrue(AppHost.waitFor(map.addressInput::isPopupShowing, 20000));
        ListPopupWindow suggestions = ShadowListPopupWindow.getLatestListPopupWindow();
        // The street line of the first suggestion is read from a view the adapter builds fresh.
        assertEquals("900 Broadway St", ((TextView) suggestions.getListView().getAdapter()
                .getView(0, null, suggestions.getListView()).findViewById(R.id.placesStreet)).getText().toString());
        suggestions.performItemClick(0);
        // The latitude is compared exactly, so the camera must have moved to the picked place
        // itself.
        assertTrue(AppHost.waitFor(() -> NewRequestMapActivityV3.googleMap.getCameraPosition().target.latitude == 34.189, 20000));
        // The address is read only after the map is idle, since it is rewritten once geocoding of
        // the new centre is done.
        NewRequestSteps.idle(map);
        assertEquals("900 Broadway St, Plainview, TX 79072, USA", map.addressInput.getText().toString());

        RequestConfirmationV3 confirmation = NewRequestSteps.confirm(map);
        // The first cities_list call carries the picked latitude, as text, in its lat parameter.
        assertEquals("34.189", server.calls("cities_list").get(0).params.get("lat"));
        // The draft arrives in the intent under "requestData"; its longitude is compared within
        // 0.0001.
        RequestDraftVO draft = (RequestDraftVO) confirmation.getIntent().getSerializableExtra("requestData");
        assertEquals("900 Broadway St, Plainview, TX 79072, USA", draft.getAddress());
        assertEquals(-101.706, draft.getLongitude(), 0.0001);
        // Exactly one draft is kept by the application after confirming.
        assertEquals(1, confirmation.app.getRequestDrafts().size());
    }

    @Test
    public void movingTheMapShowsTheAddressAtItsCentre() throws Exception {
        NewRequestMapActivityV3 map = NewRequestSteps.newRequestMap("Streetlight Out");
        // about 450 m east of the city centre, where 600 Ash St is the nearest address
        NewRequestSteps.drag(map, -420, 0);
        // The address is filled in later, so only its start is checked after waiting.
        assertTrue(AppHost.waitFor(() -> map.addressInput.getText().toString().startsWith("600 Ash St,"), 20000));
    }

    @Test
    public void theMapCanBeLeftBeforeItIsSetUp() throws Exception {
        // the first map of the app's run
        NewRequestMapActivityV3.googleMap = null;
        Activity main = NewRequestSteps.home();
        NewRequestSteps.tapHomeRow(main, "Report an Issue");
        RequestTypeListActivityV3 types = NewRequestSteps.types(main);
        NewRequestSteps.tap(types, "Graffiti");
        // shown and left again before the main looper has handed it its request type
        ActivityController<NewRequestMapActivityV3> map = Robolectric.buildActivity(NewRequestMapActivityV3.class,
                shadowOf(types).getNextStartedActivity()).create().start().resume();
        // Pausing and stopping straight after resume, with nothing run on the main looper in
        // between, must not throw and must leave googleMap unset.
        map.pause().stop();
        assertNull(NewRequestMapActivityV3.googleMap);
    }

    @Test
    public void submitWantsAKnownAddressInsideTheCity() throws Exception {
        NewRequestMapActivityV3 map = NewRequestSteps.newRequestMap("Streetlight Out");

        // dragged south out of the city
        NewRequestSteps.drag(map, 0, -7000);
        NewRequestSteps.idle(map);
        AppHost.click(map.findViewById(R.id.requestSubmitAccept));
        // The out-of-boundary message is built with the city name in both of its placeholders.
        assertEquals(String.format(map.getString(R.string.dialogNotWithinBoundary), map.application.getCityName(), map.application.getCityName()), dialogMessage());
        // "re-enter" goes back to the city centre
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.alertCancel));
        // After re-enter the camera latitude must equal the application's default latitude
        // exactly.
        assertTrue(AppHost.waitFor(() -> NewRequestMapActivityV3.googleMap.getCameraPosition().target.latitude == map.application.getDefaultLatitude(), 20000));
        NewRequestSteps.idle(map);

        // the clear button empties the address
        ViewGroup bar = (ViewGroup) map.addressInput.getParent();
        // The clear button is taken as the sibling right after the address input.
        AppHost.click(bar.getChildAt(bar.indexOfChild(map.addressInput) + 1));
        AppHost.click(map.findViewById(R.id.requestSubmitAccept));
        assertEquals(map.getString(R.string.enterAddress), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // typed text that no geocoder finds: the first tap ends the typing, the second submits
        map.addressInput.requestFocus();
        map.addressInput.setText("asddas");
        AppHost.click(map.findViewById(R.id.requestSubmitAccept));
        // The map has to settle between the two taps; only the second tap brings up the message.
        NewRequestSteps.idle(map);
        AppHost.click(map.findViewById(R.id.requestSubmitAccept));
        assertEquals(map.getString(R.string.enterValidAddress), dialogMessage());
        // None of the failed submits reached the server's cities_list.
        assertTrue(server.calls("cities_list").isEmpty());
    }

    @Test
    public void suggestionsThatCannotBeFetchedAreNone() throws Exception {
        NewRequestMapActivityV3 map = NewRequestSteps.newRequestMap("Streetlight Out");
        NewRequestSteps.idle(map);
        ViewRootImpl window = map.getWindow().getDecorView().getViewRootImpl();
        window.dispatchAppVisibility(true);
        window.windowFocusChanged(true);
        map.addressInput.requestFocus();
        map.addressInput.setText("900 Bro");
        assertTrue(AppHost.waitFor(map.addressInput::isPopupShowing, 20000));

        // the places service can't be reached for the next letter
        server.stop();
        map.addressInput.append("a");
        assertTrue(AppHost.waitFor(() -> !map.addressInput.isPopupShowing(), 20000));
        // After the failed fetch the adapter is empty rather than still holding the earlier
        // suggestions.
        assertEquals(0, map.addressInput.getAdapter().getCount());
    }
}
