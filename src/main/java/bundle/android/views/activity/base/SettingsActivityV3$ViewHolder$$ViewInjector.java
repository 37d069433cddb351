/*
 * Copies the settings screen's views into a ViewHolder's fields by resource id, and clears them
 * again. inject must run against an inflated layout before any field is read. reset nulls the same
 * eighteen fields, so a field added to one method needs its matching line in the other. Text
 * fields are cast to EditText and the notification toggles to SwitchCompat; the last three stay
 * plain Views.
 */
package bundle.android.views.activity.base;

import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

/**
 * Fills the ViewHolder fields from the v3settings layout by id. findRequiredView fails with the
 * given field description if an id is missing from the inflated view.
 */
public class SettingsActivityV3$ViewHolder$$ViewInjector {
  /**
   * The finder resolves each id inside source, and the quoted names are only the text of the
   * failure message. Lookups run in field order and stop at the first missing id, which leaves the
   * later fields as they were. A widget whose type differs from its cast throws ClassCastException
   * on that field's line.
   */
  public static void inject(ButterKnife.Finder finder, SettingsActivityV3.ViewHolder target, Object source) {
    target.usernameField = (EditText) finder.findRequiredView(source, R.id.my_view_editusername, "field 'usernameField'");
    target.firstNameField = (EditText) finder.findRequiredView(source, R.id.my_view_editfirstname, "field 'firstNameField'");
    target.lastNameField = (EditText) finder.findRequiredView(source, R.id.my_view_editlastname, "field 'lastNameField'");
    target.emailField = (EditText) finder.findRequiredView(source, R.id.my_view_editemail, "field 'emailField'");
    target.phoneField = (EditText) finder.findRequiredView(source, R.id.my_view_editphone, "field 'phoneField'");
    target.homeAddressField = (EditText) finder.findRequiredView(source, R.id.my_view_edithomeaddress, "field 'homeAddressField'");
    target.workAddressField = (EditText) finder.findRequiredView(source, R.id.my_view_editworkaddress, "field 'workAddressField'");
    // Push and email each take a master switch and three event switches, in the same order, with
    // ids that differ only in push versus email.
    target.pushMasterSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_push, "field 'pushMasterSwitch'");
    target.pushAllChangesSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_push_all_changes, "field 'pushAllChangesSwitch'");
    target.pushOnlyCompletedSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_push_only_completed, "field 'pushOnlyCompletedSwitch'");
    target.pushCommentsSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_push_comments, "field 'pushCommentsSwitch'");
    target.emailMasterSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_email, "field 'emailMasterSwitch'");
    target.emailAllChangesSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_email_all_changes, "field 'emailAllChangesSwitch'");
    target.emailOnlyCompletedSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_email_only_completed, "field 'emailOnlyCompletedSwitch'");
    target.emailCommentsSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.my_view_switch_email_comments, "field 'emailCommentsSwitch'");
    // There is no cast here, so the layout may use any widget for these three ids; the holder sees
    // them only as View.
    target.changePasswordButton = finder.findRequiredView(source, R.id.my_view_change_pw, "field 'changePasswordButton'");
    target.cityRow = finder.findRequiredView(source, R.id.my_view_change_city, "field 'cityRow'");
    target.footerView = finder.findRequiredView(source, R.id.my_view_footer, "field 'footerView'");
  }

  /**
   * Clears every bound view so the holder no longer keeps references to them.
   */
  public static void reset(SettingsActivityV3.ViewHolder target) {
    target.usernameField = null;
    target.firstNameField = null;
    target.lastNameField = null;
    target.emailField = null;
    target.phoneField = null;
    target.homeAddressField = null;
    target.workAddressField = null;
    target.pushMasterSwitch = null;
    target.pushAllChangesSwitch = null;
    target.pushOnlyCompletedSwitch = null;
    target.pushCommentsSwitch = null;
    target.emailMasterSwitch = null;
    target.emailAllChangesSwitch = null;
    target.emailOnlyCompletedSwitch = null;
    target.emailCommentsSwitch = null;
    target.changePasswordButton = null;
    target.cityRow = null;
    target.footerView = null;
  }
}
