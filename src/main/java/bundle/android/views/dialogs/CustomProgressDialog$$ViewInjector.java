/*
 * Binds the required title text view of a CustomProgressDialog from its layout, and sets it back
 * to null in reset.
 */
package bundle.android.views.dialogs;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.raltanex.plainview_tx.R;

public class CustomProgressDialog$$ViewInjector {
  public CustomProgressDialog$$ViewInjector() {
  }

  public static void inject(Finder finder, CustomProgressDialog target, Object source) {
    target.titleView = (TextView) finder.findRequiredView(source, R.id.progressDialogTitle, "field 'mProgressDialogTitle'");
  }

  public static void reset(CustomProgressDialog target) {
    target.titleView = null;
  }
}
