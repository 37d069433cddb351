/*
 * Covers the city details screen opened from the main menu: its about text and subtitle, and the
 * button that is either a petition or a link to the city website. It also covers the new-request
 * button and the about screen. Each test launches the app against a fresh replacement server. The
 * helpers wait for the about text to load before using the menu, and for a custom alert to show
 * after a petition tap.
 */
package bundle.android.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.PublicStuffApplication;
import bundle.android.views.activity.base.RequestTypeListActivityV3;
import bundle.android.views.dialogs.CustomAlertDialog;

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
public class CityDetailsActivityTest {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens "About the city" from the main screen's menu once the city is loaded. */
    private static CityDetailsActivity openCityDetails(Activity main) throws Exception {
        final PublicStuffApplication app = (PublicStuffApplication) RuntimeEnvironment.getApplication();
        // The city counts as loaded once its about text is non-empty, and only then is the menu
        // used.
        assertTrue(AppHost.waitFor(() -> !app.getCityAbout().isEmpty(), 20000));
        shadowOf(main).clickMenuItem(R.id.action_city_details);
        // next returns null when the menu started nothing, and the caller's first use then fails
        // on it.
        return (CityDetailsActivity) AppHost.next(main);
    }

    /** Taps the website/petition button and waits for the alert that answers it. */
    private static CustomAlertDialog petition(CityDetailsActivity details) {
        AppHost.click(details.findViewById(R.id.websitePetition));
        // Both the type and isShowing are checked, because an earlier alert from the same test
        // stays the latest dialog until a new one appears.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (CustomAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void cityDetailsShowTheCitysAboutText() throws Exception {
        CityDetailsActivity details = openCityDetails(AppHost.launch().get());

        assertEquals("Plainview Reports lets residents tell the city about potholes, broken lights, graffiti and other"
                + " problems, and follow them until they are fixed.", ((TextView) details.findViewById(R.id.cityAbout)).getText().toString());
        assertEquals("Report it. Follow it. Fixed.", details.getSupportActionBar().getSubtitle());
    }

    @Test
    public void signedInPetitionIsRecordedAndThanked() throws Exception {
        AppHost.signedIn(server, "jane@example.com");
        CityDetailsActivity details = openCityDetails(AppHost.launch().get());
        // When no city website is stored, the button reads as a petition.
        assertEquals("Ask your city to join", ((Button) details.findViewById(R.id.websitePetition)).getText().toString());

        CustomAlertDialog alert = petition(details);

        // The petition must be recorded exactly once, under the signed-in user's id.
        assertEquals(1, server.petitions().size());
        assertEquals(server.user("jane@example.com").id, server.petitions().get(0).userId);
        assertEquals("Thank you", text(alert, R.id.alertTitle));
        assertEquals("Thank you! Your petition for Plainview has been recorded.", text(alert, R.id.alertMessage));
    }

    @Test
    public void petitionWithoutAValidSessionIsRefused() throws Exception {
        // main is kept so the second half can open the details screen again after this one closes.
        Activity main = AppHost.launch().get();
        CityDetailsActivity details = openCityDetails(main);

        // logged out: the log-in prompt, whose confirm button closes the screen
        CustomAlertDialog alert = petition(details);
        assertEquals("Log in", text(alert, R.id.alertTitle));
        assertEquals(details.getString(R.string.petitionCityVerbose), text(alert, R.id.alertMessage));
        AppHost.click(alert.findViewById(R.id.alertConfirm));
        assertTrue(details.isFinishing());

        // a kept session the server no longer knows: the server's error
        ((PublicStuffApplication) RuntimeEnvironment.getApplication()).setApiKey("expired-key");
        // A fresh details screen from the same main activity, so this petition uses the changed
        // key.
        alert = petition(openCityDetails(main));
        assertEquals("Something went wrong", text(alert, R.id.alertTitle));
        assertEquals("Invalid api key", text(alert, R.id.alertMessage));
        // The refused petition must leave nothing recorded.
        assertTrue(server.petitions().isEmpty());
    }

    @Test
    public void cityWithAWebsiteOffersToVisitIt() throws Exception {
        // The website is a page the replacement server serves itself, so its full address is known
        // for the assertions.
        String website = server.origin() + "/pages/city-services.html";
        server.setCityWebsite(website);
        Activity main = AppHost.launch().get();
        // the city's website is stored after its about text
        assertTrue(AppHost.waitFor(() -> website.equals(((PublicStuffApplication) RuntimeEnvironment.getApplication()).getCityWebsite()), 20000));
        CityDetailsActivity details = openCityDetails(main);
        Button button = (Button) details.findViewById(R.id.websitePetition);
        assertEquals("Visit the city website", button.getText().toString());

        AppHost.click(button);
        WebViewActivity page = (WebViewActivity) AppHost.next(details);

        assertEquals("Plainview, TX Website", page.getSupportActionBar().getTitle());
        assertEquals(website, shadowOf(page.webView).getLastLoadedUrl());
        // Opening the website must make no signup call.
        assertTrue(server.calls("city_signup").isEmpty());
    }

    @Test
    public void newRequestOpensTheRequestTypes() throws Exception {
        CityDetailsActivity details = openCityDetails(AppHost.launch().get());
        // The new-request button is found among the about text's siblings by its label. If several
        // match, the last one is taken; if none match, the click below fails on null.
        ViewGroup column = (ViewGroup) ((ViewGroup) details.findViewById(R.id.cityAbout).getParent());
        View newRequest = null;
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (child instanceof Button && details.getString(R.string.newRequest).contentEquals(((Button) child).getText())) {
                newRequest = child;
            }
        }

        AppHost.click(newRequest);

        // Only the recorded intent is checked; the request-type screen itself is never built.
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(RequestTypeListActivityV3.class.getName(), started.getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        CityDetailsActivity details = openCityDetails(AppHost.launch().get());

        shadowOf(details).clickMenuItem(R.id.action_about);
        // The about screen is opened through next, so it runs its full setup before its texts are
        // read.
        Activity about = AppHost.next(details);

        assertEquals(AboutRaltaNexActivity.class, about.getClass());
        assertEquals("City Requests", ((TextView) about.findViewById(R.id.my_view_textappname)).getText().toString());
        assertEquals("Version 3.4", ((TextView) about.findViewById(R.id.my_view_textversion)).getText().toString());
        assertFalse(about.isFinishing());
    }
}
