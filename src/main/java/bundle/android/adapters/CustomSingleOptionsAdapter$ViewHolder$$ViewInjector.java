/*
 * Binds the option row's title, radio button and description views into a
 * CustomSingleOptionsAdapter.ViewHolder with findRequiredView, so a layout missing any of these
 * ids fails at binding time with the field name in the error message.
 */
package bundle.android.adapters;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class CustomSingleOptionsAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CustomSingleOptionsAdapter.ViewHolder target, Object source) {
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.customFieldTitle, "field 'mCustomFieldTitle'");
    target.radioButton = (android.widget.RadioButton) finder.findRequiredView(source, R.id.customFieldRadio, "field 'mCustomFieldRadio'");
    target.description = (android.widget.TextView) finder.findRequiredView(source, R.id.customDescription, "field 'mCustomDescription'");
  }

  /**
   * Sets the same three fields back to null, leaving the holder without view references.
   */
  public static void reset(CustomSingleOptionsAdapter.ViewHolder target) {
    target.title = null;
    target.radioButton = null;
    target.description = null;
  }
}
