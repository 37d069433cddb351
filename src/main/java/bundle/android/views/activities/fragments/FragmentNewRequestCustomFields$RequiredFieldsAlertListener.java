/*
 * Holds the fragment and its alert dialog and reacts to the dialog's button clicks.
 */
package bundle.android.views.activities.fragments;

import android.view.View;

import bundle.android.views.dialogs.CustomAlertDialog;

import com.raltanex.plainview_tx.R;

/**
 * Listener for the required-fields alert. Only the confirm button closes it; other ids do nothing.
 */
public class FragmentNewRequestCustomFields$RequiredFieldsAlertListener implements View.OnClickListener {
    final FragmentNewRequestCustomFields fragment;
    /**
     * The dialog this listener dismisses; it must be the dialog the listener is set on.
     */
    final CustomAlertDialog alertDialog;

    public FragmentNewRequestCustomFields$RequiredFieldsAlertListener(FragmentNewRequestCustomFields fragment, CustomAlertDialog alertDialog) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other button, such as a second one, leave the dialog open.
        switch (v.getId()) {
            case R.id.alertConfirm:
                alertDialog.dismiss();
                break;
            default:
                break;
        }
    }
}
