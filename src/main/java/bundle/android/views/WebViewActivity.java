/*
 * Shows the URL from the launching intent's "url" extra, with its "title" extra as the action bar
 * title, and picks a handler by looking at that URL. Links containing youtube.com open in another
 * app through ACTION_VIEW. PDF links load in an online document viewer, and tel: links go to the
 * dialer. Every other link loads in the WebView with a progress bar. In that last case, taps
 * inside the page pass through shouldOverrideUrlLoading, which applies the same routing plus
 * mailto: handling. Location requests from the starting page's own origin are granted at once,
 * while others ask the user first. Back moves through the WebView's history until the starting URL
 * is showing.
 */
package bundle.android.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bundle.android.PublicStuffApplication;
import bundle.android.utils.DataStore;
import bundle.android.utils.Utils;
import bundle.android.views.activity.base.AbstractMainActivity;
import bundle.android.views.dialogs.CustomAlertDialog;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.raltanex.plainview_tx.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends AbstractMainActivity {
    /**
     * Both views are set by ButterKnife.inject in onCreate and are null before that call.
     */
    @InjectView(R.id.web) WebView webView;
    @InjectView(R.id.progressbar) ProgressBar progressBar;

    /**
     * Keeps the starting URL for the whole activity. The load runnables, the geolocation check and
     * onBackPressed all read it, while shouldOverrideUrlLoading shadows it with the tapped URL.
     */
    String url;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        // Must come after setContentView, because injection looks the views up in the inflated
        // layout.
        ButterKnife.inject(this); // View injections

        final PublicStuffApplication application = (PublicStuffApplication) getApplicationContext();

        DataStore ds = new DataStore(application);

        // The launching intent must carry extras with a non-null "url", because url.contains is
        // called on it below.
        final Bundle extras = getIntent().getExtras();
        url = extras.getString("url");
        title = extras.getString("title");

        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put(application.getCityName(), title);
        eventProperties.put("Title", title);
        eventProperties.put("id", extras.getString("widget_analytics"));
        eventProperties.put("locale", extras.getString("widget_analytics"));

        ds.putString("currentEvent", "Widget");

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These checks are plain substring tests on the whole URL, so "youtube.com" anywhere in
        // it, even in a query string, sends the link out of the app.
        if (url.contains("youtube.com")) {
            Utils.runOnNetworkCheck(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    finish();
                }
            }, true);
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);

            // Each matching host gets its own user agent. The widget-assets case also undoes the
            // zoom controls enabled just above, so this block must stay after that call.
            if (url.contains("twitter.com")) {
                webView.getSettings().setUserAgentString("RALTANEX MOBILE MEGA BROWSER 2.0 EPIC EDITION");
            } else if (url.contains("raltanex.com/widgets/assets")) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
                webView.getSettings().setBuiltInZoomControls(false);
            }

            // Wide viewport together with overview mode makes the page start zoomed out to fit the
            // screen width.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSaveFormData(true);
            if (url.endsWith(".pdf")) {
                Utils.runOnNetworkCheck(this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.loadUrl("https://docs.google.com/viewer?url=" + url);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }, true);
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // Asks the package manager which apps can handle ACTION_DIAL. An empty list, as on
                // a device with no dialer, leads to the alert instead of startActivity.
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                boolean isPhoneAvailable = activities.size() > 0;
                if (isPhoneAvailable) {
                    startActivity(intent);
                    // After the dialer opens, this screen is closed because it has no page to
                    // show.
                    finish();
                } else {
                    final CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.app_name), getString(R.string.no_call),
                            getString(R.string.OkButton), null);

                    dialog.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.alertConfirm:
                                    dialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    dialog.show();

                }

            } else {
                // The page clients are installed only in this last branch, so the YouTube, PDF and
                // tel: paths run without them.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // The bar becomes visible at each page start and is hidden again at
                        // finish. In between, onProgressChanged fills it.
                        progressBar.setVisibility(View.VISIBLE);
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                            boolean isPhoneAvailable = activities.size() > 0;
                            if (isPhoneAvailable) {
                                startActivity(intent);
                                finish();
                            } else {

                                final CustomAlertDialog dialog = new CustomAlertDialog(WebViewActivity.this, getString(R.string.app_name), getString(R.string.no_call),
                                        getString(R.string.OkButton), null);

                                dialog.setButtonListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.alertConfirm:
                                                dialog.dismiss();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });

                                dialog.show();
                            }
                        } else if (url.startsWith("mailto:")) {
                            final String EMAIL_SCHEME = "mailto:";
                            PackageManager pm = context.getApplicationContext().getPackageManager();

                            ApplicationInfo ai;
                            try {
                                ai = pm.getApplicationInfo(context.getPackageName(), 0);
                            } catch (final PackageManager.NameNotFoundException e) {
                                ai = null;
                            }

                            // If the app's own label cannot be found, an empty name is used, and
                            // the body below is then left empty instead of reading "- via"
                            // followed by nothing.
                            final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[]{url.substring(EMAIL_SCHEME.length()).split("\\?")[0]});
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    applicationName.contentEquals("") ? "" : "- via " + applicationName);
                            // The message/rfc822 type narrows the chooser to apps that handle
                            // email. If none is installed, startActivity throws, and the catch
                            // shows the no-app message.
                            emailIntent.setType("message/rfc822");

                            try {
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException e) {
                                Utils.showMessage(WebViewActivity.this, getString(R.string.app_name), getString(R.string.noAppForLink), false);
                            }
                        } else if (url.endsWith(".pdf")) {
                            // When offline, the runnable passed to Utils.runOnNetworkCheck calls
                            // this same method again with the same view and link, so the PDF
                            // routing is retried from the top.
                            if (!Utils.isNetworkAvailable(context)) {
                                Utils.runOnNetworkCheck(WebViewActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        shouldOverrideUrlLoading(view, url);
                                    }
                                }, false);
                            } else {
                                try {
                                    // If the view is already showing the online viewer, the PDF
                                    // opens in another app, and false lets the WebView handle the
                                    // link too. Otherwise the link is wrapped in the viewer
                                    // address in the same way onCreate does it.
                                    if (view.getUrl().contains("docs.google.com/viewer")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(intent);
                                        return false;
                                    } else {
                                        view.loadUrl("https://docs.google.com/viewer?url=" + url);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    Utils.showMessage(WebViewActivity.this, getString(R.string.app_name), getString(R.string.noAppForLink), false);
                                }
                            }
                        } else if (url.startsWith("http:") || url.startsWith("https:")) {
                            // http and https links load in this same view once the network check
                            // runs the runnable. The true returned below keeps the WebView from
                            // starting a second load itself.
                            Utils.runOnNetworkCheck(WebViewActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(url);
                                }
                            }, false);
                        }

                        return true;
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                        // The comparison uses the starting URL, not the page currently shown, so
                        // after moving to another site, location requests from the starting site's
                        // origin are still granted without a prompt.
                        String pageOrigin = originOf(url);
                        String requestOrigin = originOf(origin);
                        if (pageOrigin != null && pageOrigin.equalsIgnoreCase(requestOrigin)) {
                            // The arguments are origin, allow and retain. Passing false for retain
                            // means the grant is not remembered, so the next request asks again.
                            callback.invoke(origin, true, false);
                            return;
                        }

                        // Any request from another origin, or one whose origin cannot be parsed,
                        // needs the user's confirmation.
                        final CustomAlertDialog dialog = new CustomAlertDialog(WebViewActivity.this, getString(R.string.app_name),
                                origin + " would like to use your location.",
                                getString(R.string.OkButton), getString(R.string.cancel));

                        dialog.setButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.alertConfirm:
                                        dialog.dismiss();
                                        callback.invoke(origin, true, false);
                                        break;
                                    case R.id.alertCancel:
                                        dialog.dismiss();
                                        callback.invoke(origin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        dialog.show();
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // WebChromeClient reports progress from 0 to 100, which is passed straight
                        // to the bar.
                        progressBar.setProgress(newProgress);
                    }
                });

                // This runnable does the first load of the start URL, after the clients above are
                // in place, so the first page already gets progress and link handling.
                Utils.runOnNetworkCheck(this, new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                }, true);
            }
        }
    }

    /**
     * Takes a View as layout click handlers do, and finishes the activity whatever page is shown.
     */
    public void back(View v) {
        finish();
    }

    private static String originOf(String address) {
        if (address == null) {
            return null;
        }
        Uri uri = Uri.parse(address);
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    @Override
    public void onBackPressed() {
        // If the WebView is on its starting URL, or has no history, back leaves the activity.
        // Otherwise it steps back one page, and a null current URL goes through the history check.
        String currentURL = webView.getUrl();

        if (currentURL != null && currentURL.equals(url)){
            super.onBackPressed();
        } else {
            if (webView.canGoBack() == true){
                webView.goBack();
            }else{
                super.onBackPressed();
            }
        }
    }

}
