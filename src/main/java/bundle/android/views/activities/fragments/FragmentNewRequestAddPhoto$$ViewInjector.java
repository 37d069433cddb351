/*
 * Binds the three camera views of FragmentNewRequestAddPhoto by id and clears them on reset. The
 * empty-state frame, the selected-photo frame and its image view must all be in the layout,
 * because findRequiredView fails on any missing one.
 */
package bundle.android.views.activities.fragments;

import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class FragmentNewRequestAddPhoto$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, FragmentNewRequestAddPhoto fragment, Object source)
  {
    fragment.cameraLayout = ((FrameLayout)finder.findRequiredView(source, R.id.mLayoutCamera, "field 'mLayoutCamera'"));
    fragment.cameraSelectedLayout = ((FrameLayout)finder.findRequiredView(source, R.id.mLayoutCameraSelected, "field 'mLayoutCameraSelected'"));
    fragment.cameraSelectedImage = ((ImageView)finder.findRequiredView(source, R.id.mImageViewCameraSelected, "field 'mImageViewCameraSelected'"));
  }

  public static void reset(FragmentNewRequestAddPhoto fragment)
  {
    fragment.cameraLayout = null;
    fragment.cameraSelectedLayout = null;
    fragment.cameraSelectedImage = null;
  }
}
