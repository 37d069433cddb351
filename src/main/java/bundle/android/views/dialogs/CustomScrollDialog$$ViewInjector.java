/*
 * Binds a CustomScrollDialog's title text and its cancel and confirm buttons into the dialog's
 * fields by id.
 */
package bundle.android.views.dialogs;

import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.raltanex.plainview_tx.R;

public class CustomScrollDialog$$ViewInjector {
  public CustomScrollDialog$$ViewInjector() {
  }

  /**
   * Each view is required, so a layout that lacks one of these ids makes the finder fail.
   */
  public static void inject(Finder finder, CustomScrollDialog target, Object source) {
    target.titleView = (TextView) finder.findRequiredView(source, R.id.alertTitle, "field 'mAlertTitle'");
    target.cancelButton = (Button) finder.findRequiredView(source, R.id.alertCancel, "field 'mAlertCancel'");
    target.confirmButton = (Button) finder.findRequiredView(source, R.id.alertConfirm, "field 'mAlertConfirm'");
  }

  /**
   * Clears all three bound fields to null.
   */
  public static void reset(CustomScrollDialog target) {
    target.titleView = null;
    target.cancelButton = null;
    target.confirmButton = null;
  }
}
