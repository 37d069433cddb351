/*
 * Binds the seven views of a home widget row into a HomeFragmentListViewAdapterV3.ViewHolder: the
 * button image and text, the new request button layout, the widget image, title and subtext, and
 * the lower layout. Each lookup uses findRequiredView, so a missing id fails at binding time with
 * the field name in the message.
 */
package bundle.android.adapters;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class HomeFragmentListViewAdapterV3$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeFragmentListViewAdapterV3.ViewHolder target, Object source) {
    target.buttonImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.buttonImageView, "field 'mButtonImageView'");
    target.buttonText = (android.widget.TextView) finder.findRequiredView(source, R.id.buttonText, "field 'mButtonText'");
    target.newRequestButtonLayout = (android.widget.LinearLayout) finder.findRequiredView(source, R.id.newRequestButtonLinearLayout, "field 'mNewRequestButtonLinearLayout'");
    target.widgetImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.widgetImage, "field 'mWidgetImage'");
    target.widgetTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.widgetText, "field 'mWidgetText'");
    target.widgetSubText = (android.widget.TextView) finder.findRequiredView(source, R.id.widgetSubText, "field 'mWidgetSubText'");
    target.lowerLayout = (android.widget.LinearLayout) finder.findRequiredView(source, R.id.lowerLayout, "field 'mLowerLayout'");
  }

  /**
   * Clears all seven view references on the holder to null.
   */
  public static void reset(HomeFragmentListViewAdapterV3.ViewHolder target) {
    target.buttonImage = null;
    target.buttonText = null;
    target.newRequestButtonLayout = null;
    target.widgetImage = null;
    target.widgetTitle = null;
    target.widgetSubText = null;
    target.lowerLayout = null;
  }
}
