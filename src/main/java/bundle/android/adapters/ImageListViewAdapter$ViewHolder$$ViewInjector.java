/*
 * Binds the image, title and subtitle views of an image list row into an
 * ImageListViewAdapter.ViewHolder with findRequiredView, so a layout missing any of these ids
 * fails with the field name in the message. reset sets all three fields back to null.
 */
package bundle.android.adapters;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class ImageListViewAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ImageListViewAdapter.ViewHolder target, Object source) {
    target.listItemImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.listItemImageView, "field 'mListItemImageView'");
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.listItemTitle, "field 'mListItemTitle'");
    target.subtitle = (android.widget.TextView) finder.findRequiredView(source, R.id.listItemSubtitle, "field 'mListItemSubtitle'");
  }

  public static void reset(ImageListViewAdapter.ViewHolder target) {
    target.listItemImage = null;
    target.title = null;
    target.subtitle = null;
  }
}
