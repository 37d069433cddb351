/*
 * Robolectric tests of the request-type picker, with DeviceGeocoder installed as a shadow for the
 * whole class. Categories open their subcategories inside the same activity, back climbs one
 * level, and a leaf type starts NewRequestMapActivityV3 for a result, passing the type, a draft
 * and the category. A Home widget row can open a category directly. A draft saved while confirming
 * a request is offered on the next visit and reopens the map where it was left. All navigation
 * goes through NewRequestSteps (home, tapHomeRow, types, map, confirm, shown, tap), and each test
 * gets a fresh ApiServer.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestTypeVO;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubserver.ApiServer;

import static bundle.android.views.activity.base.NewRequestSteps.shown;
import static bundle.android.views.activity.base.NewRequestSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class RequestTypeListActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void categoriesOpenTheirTypesAndATypeOpensTheMap() throws Exception {
        Activity main = NewRequestSteps.home();
        NewRequestSteps.tapHomeRow(main, "Report an Issue");
        RequestTypeListActivityV3 types = NewRequestSteps.types(main);
        assertEquals(Arrays.asList("General Question", "Graffiti", "Streetlight Out", "Parks & Trees", "Streets & Sidewalks"), shown(types));

        // Tapping a category replaces the shown entries in the same activity instance, which is
        // why shown(types) is read again without fetching a new activity.
        tap(types, "Streets & Sidewalks");
        assertEquals(Arrays.asList("Pothole", "Sidewalk Damage", "Traffic Signs & Signals"), shown(types));
        tap(types, "Traffic Signs & Signals");
        assertEquals(Arrays.asList("Broken Traffic Signal", "Missing or Damaged Sign"), shown(types));
        // Back leaves the nested "Traffic Signs & Signals" level. The action bar title proves the
        // screen returned to its parent category instead of closing.
        types.onBackPressed();
        assertEquals("Streets & Sidewalks", types.getSupportActionBar().getTitle());

        tap(types, "Sidewalk Damage");
        // The map is started for a result, so getNextStartedActivity would not see it and
        // getNextStartedActivityForResult is used.
        Intent map = shadowOf(types).getNextStartedActivityForResult().intent;
        assertEquals(NewRequestMapActivityV3.class.getName(), map.getComponent().getClassName());
        assertEquals(202, ((RequestTypeVO) map.getSerializableExtra("requestType")).getId());
        assertEquals("Sidewalk Damage", ((RequestDraftVO) map.getSerializableExtra("requestData")).getRequestType().getName());
        // The category travels as the String "12", not as an int extra, so getStringExtra is the
        // matching accessor.
        assertEquals("12", map.getStringExtra("category"));
    }

    @Test
    public void theRequestTypesWidgetOpensItsCategory() throws Exception {
        Activity main = NewRequestSteps.home();
        NewRequestSteps.tapHomeRow(main, "Streets & Sidewalks");
        assertEquals(Arrays.asList("Pothole", "Sidewalk Damage", "Traffic Signs & Signals"), shown(NewRequestSteps.types(main)));
    }

    @Test
    public void aSavedDraftIsListedAndReopensAtItsPlace() throws Exception {
        Activity main = NewRequestSteps.home();
        NewRequestSteps.tapHomeRow(main, "Report an Issue");
        RequestTypeListActivityV3 types = NewRequestSteps.types(main);
        tap(types, "Streetlight Out");
        NewRequestMapActivityV3 map = NewRequestSteps.map(types);
        map.addressInput.setText("900 Broadway St");
        // Sending the search action triggers the lookup. The wait below passes only once the field
        // holds the full formatted address returned for it.
        map.addressInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> map.addressInput.getText().toString().equals("900 Broadway St, Plainview, TX 79072, USA"), 20000));
        NewRequestSteps.idle(map);
        NewRequestSteps.confirm(map);

        // later, a new request from Home lists the draft saved on the way to the confirmation
        NewRequestSteps.tapHomeRow(main, "Report an Issue");
        RequestTypeListActivityV3 again = NewRequestSteps.types(main);
        // A visible draftList shows that the picker found the draft saved during the earlier
        // confirmation.
        ListView drafts = (ListView) again.findViewById(R.id.draftList);
        assertEquals(View.VISIBLE, drafts.getVisibility());
        assertEquals("Streetlight Out", ((TextView) drafts.getAdapter().getView(0, null, drafts).findViewById(R.id.requestTitle)).getText().toString());

        // Clicking the first draft must reopen the map with that draft's saved position and
        // address.
        shadowOf(drafts).performItemClick(0);
        NewRequestMapActivityV3 reopened = NewRequestSteps.map(again);
        // The camera latitude is checked within 0.0001, so the map must be centred where the draft
        // was saved and not at a default location.
        assertEquals(34.189, NewRequestMapActivityV3.googleMap.getCameraPosition().target.latitude, 0.0001);
        assertEquals("900 Broadway St, Plainview, TX 79072, USA", reopened.addressInput.getText().toString());
        RequestConfirmationV3 confirmation = NewRequestSteps.confirm(reopened);
        // The confirmation carries index 0 of the reopened draft; the -1 default would show the
        // extra was missing.
        assertEquals(0, confirmation.getIntent().getIntExtra("requestDraft", -1));
        // One draft remains after confirming again, so the reopened draft is updated rather than
        // saved a second time.
        assertEquals(1, confirmation.app.getRequestDrafts().size());
    }
}
