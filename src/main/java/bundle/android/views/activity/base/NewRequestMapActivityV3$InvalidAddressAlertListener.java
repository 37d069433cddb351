/*
 * Handles the buttons of the alert shown for an address that cannot be used. Only the confirm id
 * closes it.
 */
package bundle.android.views.activity.base;

import android.view.View;

import bundle.android.views.dialogs.CustomAlertDialog;

import com.raltanex.plainview_tx.R;

/**
 * Listener for the invalid-address alert. Only the confirm button closes it; other ids do nothing.
 */
class NewRequestMapActivityV3$InvalidAddressAlertListener implements View.OnClickListener {
    final NewRequestMapActivityV3 activity;
    final CustomAlertDialog alertDialog;

    NewRequestMapActivityV3$InvalidAddressAlertListener(NewRequestMapActivityV3 activity, CustomAlertDialog alertDialog) {
        this.activity = activity;
        this.alertDialog = alertDialog;

    }

    @Override
    public void onClick(View v) {
        // Cancel, or any other id, leaves the alert showing.
        switch (v.getId()) {
            case R.id.alertConfirm:
                alertDialog.dismiss();
                break;
            default:
                break;
        }
    }
}
