/*
 * Binds each of the eight view fields of the request-list row holder to a view found by id inside
 * the given source, and clears those fields again. ButterKnife.inject, called from the holder's
 * constructor, reaches inject here with the row view as source.
 */
package bundle.android.adapters;

import com.raltanex.plainview_tx.R;

public class RequestsListFragmentListViewAdapterV3$ViewHolder$$ViewInjector {
  /**
   * findRequiredView throws, using the quoted text as the field label in its message, when an id
   * is absent from source. A row layout missing any of these ids therefore never yields a
   * half-filled holder. Each cast assumes the id names a view of exactly that type.
   */
  public static void inject(butterknife.ButterKnife.Finder finder, final bundle.android.adapters.RequestsListFragmentListViewAdapterV3$ViewHolder target, Object source) {
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.textTitle, "field 'mTextTitle'");
    target.time = (android.widget.TextView) finder.findRequiredView(source, R.id.textTime, "field 'mTextTime'");
    target.address = (android.widget.TextView) finder.findRequiredView(source, R.id.textAddress, "field 'mTextAddress'");
    target.image = (com.android.volley.toolbox.NetworkImageView) finder.findRequiredView(source, R.id.requestImage, "field 'mRequestImage'");
    target.status = (android.widget.TextView) finder.findRequiredView(source, R.id.textStatus, "field 'mTextStatus'");
    target.commentsCount = (android.widget.TextView) finder.findRequiredView(source, R.id.textNumComments, "field 'mTextNumComments'");
    target.followersCount = (android.widget.TextView) finder.findRequiredView(source, R.id.textNumThumbs, "field 'mTextNumThumbs'");
    target.bottomElements = (android.widget.RelativeLayout) finder.findRequiredView(source, R.id.bottomElements, "field 'mBottomElements'");
  }

  /**
   * Nulls the same eight fields so the holder stops referring to the row's views; the views
   * themselves are left untouched.
   */
  public static void reset(bundle.android.adapters.RequestsListFragmentListViewAdapterV3$ViewHolder target) {
    target.title = null;
    target.time = null;
    target.address = null;
    target.image = null;
    target.status = null;
    target.commentsCount = null;
    target.followersCount = null;
    target.bottomElements = null;
  }
}
