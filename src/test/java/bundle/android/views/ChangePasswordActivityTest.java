/*
 * Checks that a password change with a wrong current password is refused and leaves the screen
 * open. A second try with the right password is accepted, closes the screen and changes the
 * password stored on the replacement server.
 */
package bundle.android.views;

import android.app.Activity;
import android.widget.EditText;

import bundle.android.AppHost;
import bundle.android.views.activity.base.SettingsActivityV3;
import bundle.android.views.activity.base.SettingsActivityV3Test;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The new and confirm fields get the same value, so only the current password can make the
     * save fail; then save is tapped.
     */
    private static void save(Activity screen, String current, String next) {
        ((EditText) screen.findViewById(R.id.my_view_editcurrentpassword)).setText(current);
        ((EditText) screen.findViewById(R.id.my_view_editnewpassword)).setText(next);
        ((EditText) screen.findViewById(R.id.my_view_editconfirmpassword)).setText(next);
        AppHost.click(screen.findViewById(R.id.my_view_buttonsavepw));
    }

    @Test
    public void changePasswordNeedsTheCurrentOne() throws Exception {
        SettingsActivityV3 settings = SettingsActivityV3Test.openSettings(SettingsActivityV3Test.startSignedIn(server));
        AppHost.click(settings.findViewById(R.id.my_view_change_pw));
        Activity screen = AppHost.next(settings);

        save(screen, "password124", "newSecret77");
        // The seeded password123 must survive the refused attempt unchanged.
        assertEquals("The current password is not correct", SettingsActivityV3Test.confirmAlert());
        assertFalse(screen.isFinishing());
        assertEquals("password123", server.user("jane@example.com").password);

        // A second attempt on the same screen, this time with the seeded password as the current
        // one.
        save(screen, "password123", "newSecret77");
        assertEquals("Your password has been changed", SettingsActivityV3Test.confirmAlert());
        assertTrue(screen.isFinishing());
        assertEquals("newSecret77", server.user("jane@example.com").password);
    }
}
