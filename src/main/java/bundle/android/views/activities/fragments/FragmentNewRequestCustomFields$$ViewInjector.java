/*
 * Butter Knife view binding for FragmentNewRequestCustomFields. inject copies three layout
 * containers into the fragment's public fields once its view is inflated, and reset clears them
 * again.
 */
package bundle.android.views.activities.fragments;

import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class FragmentNewRequestCustomFields$$ViewInjector
{
  /**
   * Binds the description, privacy and custom field containers. findRequiredView throws if any of
   * these ids is missing from the layout.
   */
  public static void inject(ButterKnife.Finder finder, FragmentNewRequestCustomFields fragment, Object source)
  {
    // The quoted text names the field in the exception message when the id is not found.
    fragment.descriptionView = ((LinearLayout)finder.findRequiredView(source, R.id.descriptionLayout, "field 'descriptionView'"));
    fragment.privacyView = ((LinearLayout)finder.findRequiredView(source, R.id.privacyLayout, "field 'privacyView'"));
    fragment.customFieldsLayout = ((LinearLayout)finder.findRequiredView(source, R.id.customFieldsLayout, "field 'customFieldsLayout'"));
  }

  /**
   * Nulls the three fields; the view must not be rebuilt from them after this.
   */
  public static void reset(FragmentNewRequestCustomFields fragment)
  {
    fragment.descriptionView = null;
    fragment.privacyView = null;
    fragment.customFieldsLayout = null;
  }
}
