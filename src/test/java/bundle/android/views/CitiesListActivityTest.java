/*
 * Covers the city picker reached from settings. Picking the only listed city closes the picker and
 * starts the city service with its id, which loads the city again from the replacement server. A
 * server that stops answering makes the picker show the generic error alert.
 */
package bundle.android.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.model.vo.Model;
import bundle.android.service.CityServiceV3;
import bundle.android.views.activity.base.SettingsActivityV3;
import bundle.android.views.activity.base.SettingsActivityV3Test;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CitiesListActivityTest {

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
    public void pickingACityLoadsIt() throws Exception {
        SettingsActivityV3 settings = SettingsActivityV3Test.openSettings(SettingsActivityV3Test.startSignedIn(server));
        AppHost.click(settings.findViewById(R.id.my_view_change_city));
        Activity cities = AppHost.next(settings);
        final ListView list = (ListView) cities.findViewById(R.id.my_view_citieslist);

        // The server's city list holds exactly one entry, so the wait is for a count of 1.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 20000));
        assertEquals("Plainview, TX", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // City loads are counted before the tap because earlier steps may already have made some;
        // the wait below expects exactly one more.
        final int cityLoads = server.calls("city_view").size();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertTrue(cities.isFinishing());
        // The service is only peeked, so it stays queued for waitFor to run and make the load.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(CityServiceV3.class.getName(), started.getComponent().getClassName());
        assertEquals(27780, started.getIntExtra(Model.EXTRA_SPACE_ID, 0));
        assertTrue(AppHost.waitFor(() -> server.calls("city_view").size() == cityLoads + 1, 20000));
    }

    @Test
    public void aCityListThatCannotBeLoadedShowsAnError() throws Exception {
        SettingsActivityV3 settings = SettingsActivityV3Test.openSettings(SettingsActivityV3Test.startSignedIn(server));
        // the city's server stops answering while the app still points at it
        server.stop();
        // install points the app at the stopped server again, so the list request gets no answer
        // rather than going to another address.
        server.install();
        AppHost.click(settings.findViewById(R.id.my_view_change_city));
        final Activity cities = AppHost.next(settings);

        // Polls for a showing dialog whose message view holds the generic error string. A dialog
        // without that view yields null and the wait goes on.
        assertTrue(AppHost.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.alertMessage) : null;
            return message != null && message.getText().toString().equals(cities.getString(R.string.an_error_occured));
        }, 20000));
    }
}
