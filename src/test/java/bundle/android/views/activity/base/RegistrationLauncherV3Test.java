/*
 * Tests sign up, both from the main screen's menu and as opened by the request flow, against an
 * API server started per test. openSignUp and signUp drive the form the way LoginActivityV3Test
 * drives log in, and openFromTheRequestFlow builds the screen directly with a request-confirmation
 * caller and an allowAnonymous flag. When log in is opened from sign up, log in's result must be
 * handed to sign up, and sign up's to the main screen, in that order, before showsSignedIn checks
 * the drawer and the options menu. Several tests also check that nothing reached the server when
 * the form was rejected.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import bundle.android.AppHost;
import bundle.android.PublicStuffApplication;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationLauncherV3Test {

    private ApiServer server;
    /**
     * The application is read once per test instance; its stored API key is what the tests check
     * for a sign in.
     */
    private final PublicStuffApplication app = (PublicStuffApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens sign up from the main screen's menu, as the "dashboard" caller. */
    static Activity openSignUp(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_signup);
        // The screen is taken from what the main screen started, so the menu click has to come
        // first.
        return AppHost.next(main);
    }

    static void signUp(Activity launcher, String username, String email, String password) {
        ((EditText) launcher.findViewById(R.id.my_view_editusername)).setText(username);
        ((EditText) launcher.findViewById(R.id.my_view_editemail)).setText(email);
        ((EditText) launcher.findViewById(R.id.my_view_editpassword)).setText(password);
        AppHost.click(launcher.findViewById(R.id.registerButton));
    }

    /** Whether the main screen shows the signed-in state: the drawer's Profile row, Settings and no Log in or Sign up. */
    static boolean showsSignedIn(Activity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position 3 of the drawer is taken as the Profile row; a change in the drawer's order
        // would make this read another row.
        View profileRow = drawer.getAdapter().getView(3, null, drawer);
        // A new menu filled by onCreateOptionsMenu shows the visibilities for the current state,
        // not those of the menu made at launch.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return profileRow.findViewById(R.id.itemLayout).getVisibility() == View.VISIBLE
                && menu.findItem(R.id.action_settings).isVisible() && !menu.findItem(R.id.action_signup).isVisible()
                && !menu.findItem(R.id.action_login).isVisible();
    }

    @Test
    public void signUpCreatesTheAccountAndReturnsToTheMainScreenSignedIn() throws Exception {
        Activity main = AppHost.launch().get();
        Activity launcher = openSignUp(main);
        // Opened from the main screen, the skip link is hidden.
        assertEquals(View.GONE, launcher.findViewById(R.id.my_view_textskip).getVisibility());

        signUp(launcher, "riverwalker", "river@example.com", "secret12");

        // Waits for the screen to finish and for a user_view call, so the server has seen the
        // follow-up before the key is checked.
        assertTrue(AppHost.waitFor(() -> launcher.isFinishing() && !server.calls("user_view").isEmpty(), 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertEquals("riverwalker", server.userForApiKey(app.getApiKey()).username);
        // The main screen only sees the new sign in once the sign up result is handed back.
        AppHost.returnResult(main, launcher);
        assertTrue(showsSignedIn(main));
    }

    /** Opens sign up as the request flow does when nobody is signed in (RequestConfirmationV3, request 3). */
    private RegistrationLauncherV3 openFromTheRequestFlow(boolean allowAnonymous) {
        // The extras name the caller and say whether skipping without an account is allowed.
        Intent intent = new Intent(app, RegistrationLauncherV3.class)
                .putExtra("callerActivity", "requestconfirmation").putExtra("allowAnonymous", allowAnonymous);
        ActivityController<RegistrationLauncherV3> controller = Robolectric.buildActivity(RegistrationLauncherV3.class, intent);
        // The calling activity is set before setup, so it is already in place while the screen
        // starts.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, RequestConfirmationV3.class));
        return controller.setup().get();
    }

    @Test
    public void skipInTheRequestFlowReturnsWithoutAnAccountFromSignUpAndFromLogIn() throws Exception {
        AppHost.launch();
        // Without allowAnonymous the skip link stays hidden even in the request flow.
        assertEquals(View.GONE, openFromTheRequestFlow(false).findViewById(R.id.my_view_textskip).getVisibility());

        RegistrationLauncherV3 launcher = openFromTheRequestFlow(true);
        AppHost.click(launcher.findViewById(R.id.my_view_textskip));
        // Skip finishes sign up at once, with RESULT_OK rather than a cancel.
        assertTrue(launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());

        RegistrationLauncherV3 again = openFromTheRequestFlow(true);
        AppHost.click(again.findViewById(R.id.my_view_textaccountexists));
        Activity login = AppHost.next(again);
        // Log in opened from here offers skip too, since it takes over the request flow's caller.
        AppHost.click(login.findViewById(R.id.my_view_textskip));
        assertTrue(login.isFinishing());
        AppHost.returnResult(again, login);
        // Handing log in's result to sign up finishes sign up as well, again with RESULT_OK.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The key stays empty and no login call was sent, so skipping made no account at either
        // screen.
        assertEquals("", app.getApiKey());
        assertTrue(server.calls("user_login").isEmpty());
    }

    @Test
    public void alreadyHaveAnAccountLogsInAndHandsTheResultBack() throws Exception {
        Activity main = AppHost.launch().get();
        Activity launcher = openSignUp(main);
        AppHost.click(launcher.findViewById(R.id.my_view_textaccountexists));
        Activity login = AppHost.next(launcher);
        // Log in receives "dashboard" as its caller, the same caller sign up had from the menu.
        assertEquals("dashboard", login.getIntent().getStringExtra("callerActivity"));

        LoginActivityV3Test.logIn(login, "sam@example.com", "password456");

        assertTrue(AppHost.waitFor(login::isFinishing, 20000));
        // Results travel up one screen at a time: log in to sign up, then sign up to the main
        // screen.
        AppHost.returnResult(launcher, login);
        assertTrue(launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        AppHost.returnResult(main, launcher);
        assertEquals("sam@example.com", server.userForApiKey(app.getApiKey()).email);
        assertTrue(showsSignedIn(main));
    }

    @Test
    public void badInputAndATakenAddressShowAlertsAndKeepTheForm() throws Exception {
        Activity launcher = openSignUp(AppHost.launch().get());

        signUp(launcher, "short", "nobody", "12345");
        // All three errors appear in one alert, username, email, then password, joined by blank
        // lines.
        assertEquals(launcher.getString(R.string.usernameErrorMessage) + "\n\n" + launcher.getString(R.string.emailErrorMessage)
                + "\n\n" + launcher.getString(R.string.passwordErrorMessage), LoginActivityV3Test.alertText(R.id.alertMessage));
        // A condition that is never true just waits 300 ms, giving any call sent by mistake time
        // to reach the server.
        AppHost.waitFor(() -> false, 300);
        assertTrue(server.calls("user_register").isEmpty());

        // The local alert is remembered so the wait below passes only on a new dialog, the one
        // from the server's answer.
        Dialog localAlert = ShadowDialog.getLatestDialog();
        signUp(launcher, "janedoe2", "jane@example.com", "secret12");
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != localAlert
                && LoginActivityV3Test.alertText(R.id.alertMessage) != null, 20000));
        assertEquals("An account with this email address already exists", LoginActivityV3Test.alertText(R.id.alertMessage));
        // The form stays open and no key is stored when the server turns the address down.
        assertFalse(launcher.isFinishing());
        assertEquals("", app.getApiKey());
    }
}
