/*
 * Copies the activity's add-photo button and submit layout into its fields by resource id through
 * ButterKnife's Finder, and sets both back to null on reset. findRequiredView fails when an id is
 * not found in the source, and the quoted text only labels that failure.
 */
package bundle.android.views.activity.base;

import android.widget.LinearLayout;

import butterknife.ButterKnife.Finder;

import com.raltanex.plainview_tx.R;
import com.shamanland.fab.FloatingActionButton;

public class RequestConfirmationV3$$ViewInjector {
    public static void inject(Finder finder, final bundle.android.views.activity.base.RequestConfirmationV3 target, Object source) {
        target.addPhotoButton = (FloatingActionButton) finder.findRequiredView(source, R.id.fabAddPhoto, "field 'mFabAddPhoto'");
        target.submitButtonLayout = (LinearLayout) finder.findRequiredView(source, R.id.submitButtonLinearLayout, "field 'mLinearLayoutSubmit'");
    }

    public static void reset(bundle.android.views.activity.base.RequestConfirmationV3 target) {
        target.addPhotoButton = null;
        target.submitButtonLayout = null;
    }
}
