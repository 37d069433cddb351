/*
 * Adds an action bar menu to the web screen inherited from WebViewActivity; its items drive the
 * inherited webView's history and reload.
 */
package bundle.android.views;

import android.view.Menu;
import android.view.MenuItem;

import com.raltanex.plainview_tx.R;

/**
 * The same page as WebViewActivity, with back, forward and refresh in the action bar.
 */
public class WebViewNavigationActivityV3 extends WebViewActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webviewnavigationmenu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back and forward do nothing at either end of the page history.
            case R.id.action_web_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                // true marks the item handled even when there was no page to go to.
                return true;
            case R.id.action_web_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return true;
            case R.id.action_web_refresh:
                webView.reload();
                return true;
            default:
                // Other items are left to WebViewActivity's handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
