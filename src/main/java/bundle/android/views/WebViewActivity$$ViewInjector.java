/*
 * Binds WebViewActivity's webView and progressBar fields to the R.id.web and R.id.progressbar
 * views found through ButterKnife's Finder. The field name strings appear in the failure message
 * for a required view.
 */
package bundle.android.views;

import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife.Finder;

import com.raltanex.plainview_tx.R;

public class WebViewActivity$$ViewInjector {
  public static void inject(Finder finder, final bundle.android.views.WebViewActivity target, Object source) {
    target.webView = (android.webkit.WebView) finder.findRequiredView(source, R.id.web, "field 'webView'");
    target.progressBar = (android.widget.ProgressBar) finder.findRequiredView(source, R.id.progressbar, "field 'progressBar'");
  }

  /**
   * Clears both bindings so the activity no longer holds the views after reset.
   */
  public static void reset(bundle.android.views.WebViewActivity target) {
    target.webView = null;
    target.progressBar = null;
  }
}
