/*
 * Binds the five views of the login layout to the fields of LoginActivityV3.ViewHolder by resource
 * id, and clears those fields again.
 */
package bundle.android.views.activity.base;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class LoginActivityV3$ViewHolder$$ViewInjector {
  /**
   * Each findRequiredView fails with an error naming the quoted field when its id is absent from
   * source, so a layout missing any of these views stops at binding.
   */
  public static void inject(ButterKnife.Finder finder, LoginActivityV3.ViewHolder target, Object source) {
    target.emailEditText = (EditText) finder.findRequiredView(source, R.id.my_view_editemailaddress, "field 'mMyViewEditemailaddress'");
    target.passwordEditText = (EditText) finder.findRequiredView(source, R.id.my_view_editpassword, "field 'mMyViewEditpassword'");
    target.loginLayout = (LinearLayout) finder.findRequiredView(source, R.id.my_view_linearlogin, "field 'mMyViewLinearlogin'");
    target.forgotPasswordText = (TextView) finder.findRequiredView(source, R.id.my_view_textforgotpwd, "field 'mMyViewTextforgotpwd'");
    target.skipText = (TextView) finder.findRequiredView(source, R.id.my_view_textskip, "field 'mMyViewTextskip'");
  }

  /**
   * Nulls every bound field so the holder stops referring to the views.
   */
  public static void reset(LoginActivityV3.ViewHolder target) {
    target.emailEditText = null;
    target.passwordEditText = null;
    target.loginLayout = null;
    target.forgotPasswordText = null;
    target.skipText = null;
  }
}
