/*
 * Checks the forgot-password screen opened from log in. askForReset types an address, taps reset
 * and returns the message of the alert that the server's answer brings up. Each call remembers the
 * latest dialog before tapping and waits for a different one, so the second request cannot read
 * the first answer's alert.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import bundle.android.AppHost;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String askForReset(Activity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.my_view_editemailaddress)).setText(email);
        Dialog before = ShadowDialog.getLatestDialog();
        AppHost.click(forgot.findViewById(R.id.my_view_buttonresetpw));
        // Waits up to 20000 ms until a dialog other than the remembered one is latest and carries
        // an alert message.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && LoginActivityV3Test.alertText(R.id.alertMessage) != null, 20000));
        return LoginActivityV3Test.alertText(R.id.alertMessage);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswerForAKnownAndAnUnknownAddress() throws Exception {
        Activity login = LoginActivityV3Test.openLogin(AppHost.launch().get());
        AppHost.click(login.findViewById(R.id.my_view_textforgotpwd));
        Activity forgot = AppHost.next(login);

        assertEquals("No account was found for this email address", askForReset(forgot, "nobody@example.com"));
        assertEquals("Instructions to reset your password have been sent to jane@example.com", askForReset(forgot, "jane@example.com"));
        // Only the known address is recorded as a reset; the size check shows the unknown one left
        // no record.
        assertEquals("jane@example.com", server.passwordResets().get(0).email);
        assertEquals(1, server.passwordResets().size());
    }
}
