/*
 * Exercises log in from the main screen's menu against an API server started per test: a
 * successful log in, a password the server rejects, and input the screen rejects before sending
 * anything. logIn fills both fields and taps the log in layout, and alertText reads a text view
 * from the dialog shown last; the forgot-password and registration tests reuse both. Success is
 * judged on the server's records (the key issued, the device token attached, the sync call) and on
 * the main screen's signed-in state after the result is handed back.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.PublicStuffApplication;

import com.google.android.gcm.GCMRegistrar;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens log in from the main screen's menu, as the "dashboard" caller. */
    static Activity openLogin(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_login);
        return AppHost.next(main);
    }

    static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.my_view_editemailaddress)).setText(email);
        ((EditText) login.findViewById(R.id.my_view_editpassword)).setText(password);
        // Returns right after the tap; callers wait for the outcome themselves.
        AppHost.click(login.findViewById(R.id.my_view_linearlogin));
    }

    /** A text of the latest alert; null when the latest dialog is none or no alert. */
    static String alertText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog or a dialog without that view gives null rather than throwing, so
        // waitFor conditions can poll this before any alert exists.
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void logInKeepsTheKeyStartsTheServicesAndSendsThePushRegistrationId() throws Exception {
        PublicStuffApplication app = (PublicStuffApplication) RuntimeEnvironment.getApplication();
        Activity main = AppHost.launch().get();
        // the start registers for push: the stand-in hands GCMIntentService an id
        assertTrue(AppHost.waitFor(() -> !app.getDeviceToken().isEmpty(), 20000));
        assertEquals(GCMRegistrar.getRegistrationId(app), app.getDeviceToken());
        Activity login = openLogin(main);

        logIn(login, "jane@example.com", "password123");

        // Waits for the screen to finish and for a user_view call, so the server has seen the
        // follow-up call before the key is checked.
        assertTrue(AppHost.waitFor(() -> login.isFinishing() && !server.calls("user_view").isEmpty(), 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The key the app stored must belong, on the server, to the account that logged in.
        assertEquals("jane@example.com", server.userForApiKey(app.getApiKey()).email);
        assertTrue(server.user("jane@example.com").deviceTokens.contains(app.getDeviceToken()));
        // The first user_sync_notifications call must carry the same key the app stored.
        assertEquals(app.getApiKey(), server.calls("user_sync_notifications").get(0).params.get("api_key"));
        // The main screen only learns of the log in when the result is handed back; showsSignedIn
        // reads the state that follows.
        AppHost.returnResult(main, login);
        assertTrue(RegistrationLauncherV3Test.showsSignedIn(main));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity login = openLogin(AppHost.launch().get());

        logIn(login, "jane@example.com", "wrongpassword");

        assertTrue(AppHost.waitFor(() -> alertText(R.id.alertMessage) != null, 20000));
        assertEquals("Invalid email or password", alertText(R.id.alertMessage));
        assertFalse(login.isFinishing());
        // The key stays empty, so nothing was stored from the failed attempt.
        assertEquals("", ((PublicStuffApplication) RuntimeEnvironment.getApplication()).getApiKey());
    }

    @Test
    public void badInputShowsTheCodesOwnAlertAndSendsNothing() throws Exception {
        Activity login = openLogin(AppHost.launch().get());

        logIn(login, "jane-example", "12345");

        // Both errors go into one alert at once, email first, joined by a blank line.
        assertEquals(login.getString(R.string.emailErrorMessage) + "\n\n" + login.getString(R.string.passwordErrorMessage),
                alertText(R.id.alertMessage));
        // A condition that is never true just waits 300 ms, giving any call sent by mistake time
        // to reach the server before the check below.
        AppHost.waitFor(() -> false, 300);
        assertTrue(server.calls("user_login").isEmpty());
    }
}
