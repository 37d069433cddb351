/*
 * Binds the eight view fields of FragmentRegistrationV3.ViewHolder to views found in the
 * registration layout, and clears them again. inject must run before any of those fields is read,
 * and ViewHolder's constructor reaches it through ButterKnife.inject. reset sets every field back
 * to null.
 */
package bundle.android.views.activities.fragments;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.facebook.widget.LoginButton;
import com.raltanex.plainview_tx.R;

public class FragmentRegistrationV3$ViewHolder$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, which fails with the quoted description when source
   * has no view with that id. The cast on each line fixes the widget type that the layout must use
   * for that id.
   */
  public static void inject(Finder finder, FragmentRegistrationV3.ViewHolder target, Object source) {
    target.createAccountDesc = (TextView) finder.findRequiredView(source, R.id.createAccountDesc, "field 'mCreateAccountDesc'");
    target.fbAuthButton = (LoginButton) finder.findRequiredView(source, R.id.fbAuthButton, "field 'mFbAuthButton'");
    target.usernameEdit = (EditText) finder.findRequiredView(source, R.id.my_view_editusername, "field 'mMyViewEditusername'");
    target.emailEdit = (EditText) finder.findRequiredView(source, R.id.my_view_editemail, "field 'mMyViewEditemail'");
    target.passwordEdit = (EditText) finder.findRequiredView(source, R.id.my_view_editpassword, "field 'mMyViewEditpassword'");
    target.registerButton = (LinearLayout) finder.findRequiredView(source, R.id.registerButton, "field 'mRegisterButton'");
    target.accountExistsText = (TextView) finder.findRequiredView(source, R.id.my_view_textaccountexists, "field 'mMyViewTextaccountexists'");
    target.skipText = (TextView) finder.findRequiredView(source, R.id.my_view_textskip, "field 'mMyViewTextskip'");
  }

  /**
   * Drops all eight view references, matching inject field for field, so the holder no longer
   * keeps the layout's views alive.
   */
  public static void reset(FragmentRegistrationV3.ViewHolder target) {
    target.createAccountDesc = null;
    target.fbAuthButton = null;
    target.usernameEdit = null;
    target.emailEdit = null;
    target.passwordEdit = null;
    target.registerButton = null;
    target.accountExistsText = null;
    target.skipText = null;
  }
}
