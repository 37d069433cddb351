/*
 * Binds the five views of a CustomAlertDialog from its layout into the dialog's fields by resource
 * id, and clears them again.
 */
package bundle.android.views.dialogs;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.raltanex.plainview_tx.R;

public class CustomAlertDialog$$ViewInjector {
  public CustomAlertDialog$$ViewInjector() {
  }

  /**
   * Every lookup is required. If an id is missing from the source, the finder fails and reports
   * the quoted description instead of leaving the field null. Each cast must match the view type
   * in the layout.
   */
  public static void inject(Finder finder, CustomAlertDialog target, Object source) {
    target.titleView = (TextView) finder.findRequiredView(source, R.id.alertTitle, "field 'mAlertTitle'");
    target.messageView = (TextView) finder.findRequiredView(source, R.id.alertMessage, "field 'mAlertMessage'");
    target.cancelButton = (Button) finder.findRequiredView(source, R.id.alertCancel, "field 'mAlertCancel'");
    target.confirmButton = (Button) finder.findRequiredView(source, R.id.alertConfirm, "field 'mAlertConfirm'");
    target.buttonsLayout = (LinearLayout) finder.findRequiredView(source, R.id.alertButtonsLayout, "field 'mAlertButtonsLayout'");
  }

  /**
   * Sets every bound field back to null, so the dialog no longer holds its views.
   */
  public static void reset(CustomAlertDialog target) {
    target.titleView = null;
    target.messageView = null;
    target.cancelButton = null;
    target.confirmButton = null;
    target.buttonsLayout = null;
  }
}
