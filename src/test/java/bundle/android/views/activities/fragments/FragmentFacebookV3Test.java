/*
 * Drives the Facebook button on the log-in and sign-up screens end to end against the local API
 * server. Each test registers a Graph user with Session, launches the main activity, opens the
 * screen from the options menu and clicks the button. It then waits up to 20 seconds for that
 * screen to finish with RESULT_OK and checks the server's records: the app's API key must map to a
 * user carrying the Facebook id, and to the email where one was given. A fresh server is started
 * before each test, and teardown clears the Session's user and active session before stopping it.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;

import bundle.android.AppHost;
import bundle.android.PublicStuffApplication;
import bundle.android.views.activity.base.LoginActivityV3;
import bundle.android.views.activity.base.RegistrationLauncherV3;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.raltanex.plainview_tx.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentFacebookV3Test {

    private ApiServer server;
    /**
     * Read once per test instance from Robolectric's runtime; after sign-in its API key is what
     * the server lookups are keyed on.
     */
    private final PublicStuffApplication app = (PublicStuffApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        // Session holds its user and active session in static state, so without these two lines
        // the next test would start with this test's user and session already in place.
        Session.setStandInUser(null);
        Session.setActiveSession(null);
        server.stop();
    }

    /** Puts a person into the stand-in sign-in service, as a run would. */
    private static void facebookUser(String id, String first, String last, String email) throws Exception {
        // A null email makes JSONObject.put remove the key, so the user then has no "email" field
        // at all rather than an empty one.
        final JSONObject json = new JSONObject().put("id", id).put("first_name", first).put("last_name", last).put("email", email);
        Session.setStandInUser(new GraphUser() {
            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }
        });
    }

    /**
     * Clicks the menu item on the shadowed activity and returns the activity AppHost.next reports
     * as started from it, so callers get the screen that item opened.
     */
    private static Activity open(Activity main, int menuItem) throws Exception {
        shadowOf(main).clickMenuItem(menuItem);
        return AppHost.next(main);
    }

    @Test
    public void facebookOnTheLogInScreenCreatesTheUserAndReturnsSignedIn() throws Exception {
        facebookUser("5550001", "Lee", "Park", "lee@example.com");
        Activity main = AppHost.launch().get();
        Activity login = open(main, R.id.action_login);
        assertTrue(login instanceof LoginActivityV3);

        login.findViewById(R.id.fbAuthButton).performClick();

        assertTrue(AppHost.waitFor(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("lee@example.com", server.userForApiKey(app.getApiKey()).email);
        assertEquals("5550001", server.user("lee@example.com").fbId);
        // The flag defaults to false in this read, so a log-in that never stored "fblogin" fails
        // the check.
        assertTrue(app.dataStore.getBoolean("fblogin", false));
    }

    @Test
    public void facebookOnTheSignUpScreenFindsTheUserByEmailAndReturnsSignedIn() throws Exception {
        facebookUser("5550002", "Sam", "Lee", "sam@example.com");
        Activity main = AppHost.launch().get();
        Activity launcher = open(main, R.id.action_signup);
        assertTrue(launcher instanceof RegistrationLauncherV3);

        launcher.findViewById(R.id.fbAuthButton).performClick();

        assertTrue(AppHost.waitFor(launcher::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertEquals("sam@example.com", server.userForApiKey(app.getApiKey()).email);
        assertEquals("5550002", server.user("sam@example.com").fbId);
        // The total of 3 checks that the sign-up matched an existing account by email instead of
        // adding one; the number depends on the server's seeded users.
        assertEquals(3, server.users().size());
    }

    @Test
    public void facebookWithoutTheEmailStillSignsInOnTheLogInScreen() throws Exception {
        facebookUser("5550003", "Kim", "Diaz", null); // the person did not grant the email
        Activity login = open(AppHost.launch().get(), R.id.action_login);

        login.findViewById(R.id.fbAuthButton).performClick();

        assertTrue(AppHost.waitFor(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // With no email to look the account up by, the check goes through the API key to the
        // Facebook id alone.
        assertEquals("5550003", server.userForApiKey(app.getApiKey()).fbId);
    }

    @Test
    public void facebookWithoutTheEmailStillSignsInOnTheSignUpScreen() throws Exception {
        facebookUser("5550004", "Ana", "Cruz", null);
        Activity launcher = open(AppHost.launch().get(), R.id.action_signup);

        launcher.findViewById(R.id.fbAuthButton).performClick();

        assertTrue(AppHost.waitFor(launcher::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertEquals("5550004", server.userForApiKey(app.getApiKey()).fbId);
    }
}
