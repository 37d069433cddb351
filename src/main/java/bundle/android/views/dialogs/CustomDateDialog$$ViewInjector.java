/*
 * Binds a CustomDateDialog's title, date picker and two buttons from its layout into the dialog's
 * fields.
 */
package bundle.android.views.dialogs;

import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.raltanex.plainview_tx.R;

public class CustomDateDialog$$ViewInjector {
  public CustomDateDialog$$ViewInjector() {
  }

  /**
   * Each view is required. A missing id makes the finder fail with the quoted description.
   */
  public static void inject(Finder finder, CustomDateDialog target, Object source) {
    target.titleView = (TextView) finder.findRequiredView(source, R.id.alertTitle, "field 'mAlertTitle'");
    target.datePicker = (DatePicker) finder.findRequiredView(source, R.id.datePicker, "field 'mDatePicker'");
    target.cancelButton = (Button) finder.findRequiredView(source, R.id.alertCancel, "field 'mAlertCancel'");
    target.confirmButton = (Button) finder.findRequiredView(source, R.id.alertConfirm, "field 'mAlertConfirm'");
  }

  /**
   * Nulls all four fields, so the dialog drops its references to its views.
   */
  public static void reset(CustomDateDialog target) {
    target.titleView = null;
    target.datePicker = null;
    target.cancelButton = null;
    target.confirmButton = null;
  }
}
