/*
 * Binds the item layout, icon and title views of a drawer row into a
 * NavDrawerListAdapter.ViewHolder with findRequiredView, failing with the field name if an id is
 * missing. reset nulls the same three fields.
 */
package bundle.android.adapters;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class NavDrawerListAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NavDrawerListAdapter.ViewHolder target, Object source) {
    target.itemLayout = (android.widget.LinearLayout) finder.findRequiredView(source, R.id.itemLayout, "field 'mItemLayout'");
    target.icon = (android.widget.ImageView) finder.findRequiredView(source, R.id.icon, "field 'mIcon'");
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.title, "field 'mTitle'");
  }

  public static void reset(NavDrawerListAdapter.ViewHolder target) {
    target.itemLayout = null;
    target.icon = null;
    target.title = null;
  }
}
