/*
 * Checks that a GPS fix that reaches the app is kept in DataStore. It then checks that the same
 * fix supplies the coordinates of the nearby-requests call to the replacement server.
 */
package bundle.android.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import bundle.android.AppHost;
import bundle.android.utils.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerAgentTest {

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
    public void theDevicesFixIsStoredAndSentWithTheNearbyRequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The provider is switched on before launch, so it is already enabled when the app starts
        // and its services run.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost.launch();
        // Runs the services the launch started before any fix is sent.
        AppHost.runStartedServices();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.212);
        fix.setLongitude(-101.718);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);

        // The tight 1e-9 tolerance means the stored fix must be the simulated one, not an older or
        // rounded value.
        assertTrue(AppHost.waitFor(() -> new DataStore(app).lastLocation != null, 5000));
        Location stored = new DataStore(app).lastLocation;
        assertEquals(34.212, stored.getLatitude(), 1e-9);
        assertEquals(-101.718, stored.getLongitude(), 1e-9);
        assertTrue(AppHost.waitFor(() -> !server.calls("requests_list").isEmpty(), 20000));
        Map<String, String> sent = server.calls("requests_list").get(0).params;
        // The coordinates are compared as strings, so the request must carry them exactly as
        // written: 34.212, not 34.2120.
        assertEquals("34.212", sent.get("lat"));
        assertEquals("-101.718", sent.get("lon"));
    }
}
