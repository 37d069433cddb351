/*
 * Robolectric tests of the Settings screen for a signed-in account. It should show the server
 * profile and notification switches and save edits when Back is pressed. It should refuse empty
 * name or email and show the server's own refusal. It should fill itself if opened before the
 * profile arrives, and on log out warn of drafts, then clear both server session and local data.
 * startSignedIn, openSettings and confirmAlert are public and static so other tests can reach
 * Settings the same way. Every check on a saved value reads the ApiServer, which is restarted
 * around each test.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestListVO;
import bundle.android.utils.DataStore;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;
import stubserver.Entities.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityV3Test {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Jane's app from its start, once her profile has arrived. */
    public static Activity startSignedIn(ApiServer server) throws Exception {
        // The account is signed in before launch, so the app starts with its key instead of as a
        // guest.
        AppHost.signedIn(server, "jane@example.com");
        Activity main = AppHost.launch().get();
        // Model.gotProfile turns true once the profile has loaded. Waiting here means Settings
        // opens already filled in.
        assertTrue(AppHost.waitFor(() -> Model.gotProfile, 20000));
        return main;
    }

    /** Opens Settings from the main screen's menu. */
    public static SettingsActivityV3 openSettings(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return (SettingsActivityV3) AppHost.next(main);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /** Waits for an alert dialog, returns its message and confirms it. */
    public static String confirmAlert() {
        // The wait also requires an alertConfirm view, so a progress dialog or another dialog
        // without that button does not satisfy it. getLatestDialog is the most recently shown
        // dialog.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alertConfirm) != null, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before confirming, because clicking alertConfirm may dismiss the
        // dialog.
        String message = ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString();
        AppHost.click(dialog.findViewById(R.id.alertConfirm));
        return message;
    }

    @Test
    public void settingsShowTheProfileAndSaveEditsOnBack() throws Exception {
        SettingsActivityV3 settings = openSettings(startSignedIn(server));

        // The ids are listed in the same order as the expected texts below: username, names,
        // email, phone, home and work addresses.
        int[] fields = {R.id.my_view_editusername, R.id.my_view_editfirstname, R.id.my_view_editlastname, R.id.my_view_editemail,
                R.id.my_view_editphone, R.id.my_view_edithomeaddress, R.id.my_view_editworkaddress};
        List<String> texts = new ArrayList<String>();
        for (int field : fields) {
            texts.add(text(settings, field));
        }
        assertEquals(Arrays.asList("jane_resident", "Jane", "Doe", "jane@example.com", "(806) 555-0142", "1800 Quincy St",
                "900 Broadway St"), texts);
        // the server's settings: all changes and comments, not only completed (disabled then)
        assertTrue(checked(settings, R.id.my_view_switch_push) && checked(settings, R.id.my_view_switch_push_all_changes)
                && checked(settings, R.id.my_view_switch_push_comments) && checked(settings, R.id.my_view_switch_email_comments));
        assertFalse(checked(settings, R.id.my_view_switch_email_only_completed));
        assertFalse(settings.findViewById(R.id.my_view_switch_email_only_completed).isEnabled());

        type(settings, R.id.my_view_editfirstname, "Janet");
        type(settings, R.id.my_view_editphone, "(806) 555-0199");
        // Only the e-mail comment switch is flipped, so the server check can prove push and e-mail
        // settings are saved separately.
        AppHost.click(settings.findViewById(R.id.my_view_switch_email_comments));
        // Back is what saves; the test never presses a save button.
        settings.onBackPressed();

        assertEquals("Your settings have been saved", confirmAlert());
        assertTrue(settings.isFinishing());
        // After confirming the saved alert, the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        User jane = server.user("jane@example.com");
        assertEquals("Janet", jane.firstname);
        assertEquals("(806) 555-0199", jane.phone);
        // The untouched last name is still on the server after the save.
        assertEquals("Doe", jane.lastname);
        assertFalse(jane.emailSettings.requestsComments);
        assertTrue(jane.pushSettings.requestsComments);
    }

    @Test
    public void settingsWarnOfAnEmptyNameOrEmailAndShowTheServersRefusal() throws Exception {
        SettingsActivityV3 settings = openSettings(startSignedIn(server));

        type(settings, R.id.my_view_editusername, "");
        type(settings, R.id.my_view_editemail, "");
        settings.onBackPressed();
        // Both problems are reported in one alert, username first, joined by a newline.
        assertEquals("Username cannot be empty.\nEmail cannot be empty.", confirmAlert());
        // A failed check keeps the screen open so the user can correct the fields.
        assertFalse(settings.isFinishing());

        type(settings, R.id.my_view_editusername, "jane_resident");
        settings.onBackPressed();
        assertEquals("Email cannot be empty.", confirmAlert());
        // No user_update call reached the server, so empty fields are rejected on the device
        // before any request is sent.
        assertEquals(0, server.calls("user_update").size());

        // sam has this address already: the server refuses and the screen shows its message
        type(settings, R.id.my_view_editemail, "sam@example.com");
        settings.onBackPressed();
        // The alert text comes from the server's refusal, not from a local check.
        assertEquals("An account with this email address already exists", confirmAlert());
        // The server's stored email is unchanged after the refusal.
        assertEquals("jane@example.com", server.user("jane@example.com").email);
    }

    @Test
    public void settingsOpenedBeforeTheProfileArrivesAreFilledAndSavedWhenItComes() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        // Settings opens straight after launch without waiting for Model.gotProfile, so it must
        // show its progress dialog while the profile loads.
        SettingsActivityV3 settings = openSettings(AppHost.launch().get());
        assertTrue(settings.progressDialog.isShowing());

        // The progress dialog closes once the profile arrives, and the fields are filled from it.
        assertTrue(AppHost.waitFor(() -> !settings.progressDialog.isShowing(), 20000));
        assertEquals("Doe", text(settings, R.id.my_view_editlastname));
        type(settings, R.id.my_view_editlastname, "Doe-Smith");
        settings.onBackPressed();

        assertEquals("Your settings have been saved", confirmAlert());
        assertEquals("Doe-Smith", server.user("jane@example.com").lastname);
    }

    @Test
    public void logOutWarnsOfDraftsThenSignsOutAndClearsTheLocalData() throws Exception {
        Activity main = startSignedIn(server);
        PublicStuffApplication app = (PublicStuffApplication) RuntimeEnvironment.getApplication();
        String apiKey = app.getApiKey();
        // A draft and a stored "my_requests" list are seeded, so the log out has local data to
        // warn about and clear.
        app.saveRequestDraft(-1, new RequestDraftVO());
        ArrayList<RequestListVO> mine = new ArrayList<RequestListVO>();
        mine.add(new RequestListVO());
        app.dataStore.saveRequestList(mine, "my_requests");
        SettingsActivityV3 settings = openSettings(main);

        // The log out control is the first child of the footer layout.
        AppHost.click(((ViewGroup) settings.findViewById(R.id.my_view_footer)).getChildAt(0));
        assertEquals("You have unsent drafts. Logging out will delete them.", confirmAlert());

        assertTrue(AppHost.waitFor(settings::isFinishing, 20000));
        // After log out the server no longer knows the old key, and the user_logout call was sent
        // with that key.
        assertNull(server.userForApiKey(apiKey));
        assertEquals(apiKey, server.calls("user_logout").get(0).params.get("api_key"));
        assertEquals("", app.getApiKey());
        assertEquals(0, app.getRequestDrafts().size());
        // A new DataStore reads the persisted "drafts" list directly, so this checks storage as
        // well as the app's in-memory draft list.
        assertEquals(0, new DataStore(app).readList("drafts").size());
        assertEquals(0, app.dataStore.getRequestList("my_requests").size());

        // the main screen heard the log out: no Profile row, Log in instead of Settings
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // A fresh view from the drawer adapter reflects the state after log out, not a view built
        // before it.
        assertEquals(View.GONE, drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.itemLayout).getVisibility());
        Menu menu = new RoboMenu(main);
        // A new RoboMenu is filled by onCreateOptionsMenu so the item visibility matches the
        // current signed-out state.
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_login).isVisible());
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
    }
}
