/*
 * Binds the request-type and address text fields of FragmentNewRequestSummary by id and clears
 * them on reset. findRequiredView fails if either field is not in the layout.
 */
package bundle.android.views.activities.fragments;

import android.widget.EditText;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class FragmentNewRequestSummary$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, FragmentNewRequestSummary fragment, Object source)
  {
    fragment.requestTypeText = ((EditText)finder.findRequiredView(source, R.id.requestTypeText, "field 'requestTypeText'"));
    fragment.addressText = ((EditText)finder.findRequiredView(source, R.id.addressText, "field 'addressText'"));
  }

  public static void reset(FragmentNewRequestSummary fragment)
  {
    fragment.requestTypeText = null;
    fragment.addressText = null;
  }
}
