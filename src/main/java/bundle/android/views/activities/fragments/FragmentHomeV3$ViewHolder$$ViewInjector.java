/*
 * Binds the widgets list view from a layout into FragmentHomeV3.ViewHolder, and clears it on
 * reset. findRequiredView fails if the view is not in the layout.
 */
package bundle.android.views.activities.fragments;

import butterknife.ButterKnife;

import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.raltanex.plainview_tx.R;

public class FragmentHomeV3$ViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, FragmentHomeV3.ViewHolder holder, Object source)
  {
    holder.listView = ((ParallaxListView)finder.findRequiredView(source, R.id.widgetsListView, "field 'mWidgetsListView'"));
  }

  public static void reset(FragmentHomeV3.ViewHolder holder)
  {
    holder.listView = null;
  }
}
