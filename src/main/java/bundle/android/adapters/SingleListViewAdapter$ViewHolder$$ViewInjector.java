/*
 * Binds the holder's single text field to the view with id request_type_item, failing through
 * findRequiredView when that view is missing; reset clears the field again.
 */
package bundle.android.adapters;

import com.raltanex.plainview_tx.R;

public class SingleListViewAdapter$ViewHolder$$ViewInjector {
  public static void inject(butterknife.ButterKnife.Finder finder, final bundle.android.adapters.SingleListViewAdapter$ViewHolder target, Object source) {
    target.text = (android.widget.TextView) finder.findRequiredView(source, R.id.request_type_item, "field 'mRequestTypeItem'");
  }

  public static void reset(bundle.android.adapters.SingleListViewAdapter$ViewHolder target) {
    target.text = null;
  }
}
