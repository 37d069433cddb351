/*
 * Covers the web screens that home-list widgets open: the plain and navigation variants, back,
 * forward and refresh, back through history, and link handling by scheme. Robolectric's web view
 * loads nothing. Each test therefore fetches the served page itself over HTTP, pulls out its links
 * and feeds them to the screen's WebViewClient. History entries are pushed by hand wherever the
 * screen reads them.
 */
package bundle.android.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.AppHost;
import bundle.android.views.dialogs.CustomAlertDialog;

import com.raltanex.plainview_tx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private ApiServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the home row with that title and opens the screen it starts. */
    private static Activity openWidget(Activity main, String title) throws Exception {
        // Waits until the list has a row beyond its headers, because header views count in the
        // adapter.
        assertTrue(AppHost.waitFor(() -> {
            ListView shown = (ListView) main.findViewById(R.id.widgetsListView);
            return shown.getAdapter() != null && shown.getAdapter().getCount() > shown.getHeaderViewsCount();
        }, 20000));
        ListView list = (ListView) main.findViewById(R.id.widgetsListView);
        ListAdapter adapter = list.getAdapter();
        // Starts past the headers and matches the row's widgetText exactly. Each row comes fresh
        // from the adapter, not from the list.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.widgetText)).getText())) {
                AppHost.click(row.findViewById(R.id.lowerLayout));
                return AppHost.next(main);
            }
        }
        // Reached only when no row has that title.
        throw new AssertionError("no home row " + title);
    }

    /**
     * A real HTTP read from the replacement server, independent of the web view.
     */
    private static String fetch(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page's links, in order. */
    private static List<String> links(String html) {
        List<String> links = new ArrayList<String>();
        // Finds only double-quoted href values, in page order, so index 3 below means the fourth
        // link.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }

    @Test
    public void webWidgetOpensItsServerPage() throws Exception {
        Activity main = AppHost.launch().get();
        Activity page = openWidget(main, "Trash & Recycling");

        // "Display Nav" 0: the plain web view, titled by the widget, on the widget's page
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("Trash & Recycling", ((WebViewActivity) page).getSupportActionBar().getTitle());
        String address = shadowOf(((WebViewActivity) page).webView).getLastLoadedUrl();
        assertEquals(server.origin() + "/pages/recycling.html", address);
        assertTrue(fetch(address).contains("Trash is picked up every Tuesday"));
    }

    @Test
    public void displayNavWidgetHasBackForwardAndRefresh() throws Exception {
        Activity main = AppHost.launch().get();
        WebViewActivity page = (WebViewActivity) openWidget(main, "City Services");
        assertEquals(WebViewNavigationActivityV3.class, page.getClass());
        ShadowWebView web = shadowOf(page.webView);
        String start = web.getLastLoadedUrl();
        assertEquals(server.origin() + "/pages/city-services.html", start);
        web.pushEntryToHistory(start); // the engine shows each page it loads
        String recycling = links(fetch(start)).get(3);
        // Calls the client directly, as the engine would when a link is tapped; history is then
        // filled by hand, as for the start page.
        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, recycling);
        web.pushEntryToHistory(web.getLastLoadedUrl());

        // With two history entries, back shows the start page and forward shows the recycling
        // page. Refresh must reload exactly once.
        shadowOf(page).clickMenuItem(R.id.action_web_back);
        assertEquals(start, page.webView.getUrl());
        shadowOf(page).clickMenuItem(R.id.action_web_forward);
        assertEquals(recycling, page.webView.getUrl());
        shadowOf(page).clickMenuItem(R.id.action_web_refresh);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void pageLinksGoToMailTheViewerTheDialerOrLoadInPlace() throws Exception {
        Activity main = AppHost.launch().get();
        WebViewActivity page = (WebViewActivity) openWidget(main, "City Services");
        ShadowWebView web = shadowOf(page.webView);
        WebViewClient client = web.getWebViewClient();
        web.pushEntryToHistory(web.getLastLoadedUrl());
        // tel:, mailto: (with a subject), the PDF guide, the recycling page, the contact page
        List<String> links = links(fetch(web.getLastLoadedUrl()));

        // The screen handles the mailto link (true) and turns it into a send intent for mail apps,
        // addressed from the link, with the app's signature as the body.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, links.get(1)));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"services@city.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("- via City Requests", mail.getStringExtra(Intent.EXTRA_TEXT));

        String pdf = links.get(2);
        // %PDF at the start confirms the link really serves a PDF file.
        assertTrue(fetch(pdf).startsWith("%PDF"));
        client.shouldOverrideUrlLoading(page.webView, pdf);
        // A PDF opened outside the viewer loads in place through the viewer page, with the raw PDF
        // address appended.
        assertEquals("https://docs.google.com/viewer?url=" + pdf, web.getLastLoadedUrl());
        web.pushEntryToHistory(web.getLastLoadedUrl());
        // inside the viewer, a PDF link goes to another app
        client.shouldOverrideUrlLoading(page.webView, pdf);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(pdf), view.getData());

        // An ordinary page link loads in the same web view and starts no other app.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, links.get(3)));
        assertEquals(server.origin() + "/pages/recycling.html", web.getLastLoadedUrl());
        assertNull(shadowOf(page).getNextStartedActivity());

        // A resolve entry is registered for this exact dial intent so that the package manager
        // finds an app for it. The next test shows what happens when none is found.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(links.get(0)));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "DialtactsActivity";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        client.shouldOverrideUrlLoading(page.webView, links.get(0));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Uri.parse("tel:+18065550100"), started.getData());
        // After handing the number to the dialer, the screen closes.
        assertTrue(page.isFinishing());
    }

    @Test
    public void backWalksThePageHistoryThenLeaves() throws Exception {
        Activity main = AppHost.launch().get();
        WebViewActivity page = (WebViewActivity) openWidget(main, "Contact City Hall");
        ShadowWebView web = shadowOf(page.webView);
        String start = web.getLastLoadedUrl();
        assertEquals(server.origin() + "/pages/contact.html", start);
        web.pushEntryToHistory(start);
        // Following the contact page's fourth link leaves two history entries.
        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, links(fetch(start)).get(3));
        web.pushEntryToHistory(web.getLastLoadedUrl());

        // The first back steps back in the page history and keeps the screen open; with one entry
        // left, the second back closes it.
        page.onBackPressed();
        assertEquals(start, page.webView.getUrl());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void telOrMailLinkWithoutAnAppTellsSoAndStays() throws Exception {
        Activity main = AppHost.launch().get();
        WebViewActivity page = (WebViewActivity) openWidget(main, "Contact City Hall");
        ShadowWebView web = shadowOf(page.webView);
        List<String> links = links(fetch(web.getLastLoadedUrl()));

        // No resolve entry is registered here, so the tel link finds no app. The screen shows the
        // no_call alert and starts nothing.
        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, links.get(0));

        CustomAlertDialog alert = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(page.getString(R.string.no_call), ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        // the device has no mail app either: starting one fails as it would there
        alert.findViewById(R.id.alertConfirm).performClick();
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent. The mail path's failure branch then runs and shows noAppForLink.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The mailto link still counts as handled, just as it did when a mail app existed.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, links.get(1)));
        alert = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(page.getString(R.string.noAppForLink), ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString());
        assertFalse(page.isFinishing());
    }
}
