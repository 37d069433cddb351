/*
 * Button handler for a CustomAlertDialog opened from a CitiesListener, offering to repeat the city
 * lookup on the activity.
 */
package bundle.android.views.activity.base;

import android.view.View;

import bundle.android.views.dialogs.CustomAlertDialog;

import com.raltanex.plainview_tx.R;

class NewRequestMapActivityV3$CitiesListener$RetryOnEmptyReply implements View.OnClickListener {
    final NewRequestMapActivityV3$CitiesListener parentListener;
    final CustomAlertDialog dialog;

    NewRequestMapActivityV3$CitiesListener$RetryOnEmptyReply(NewRequestMapActivityV3$CitiesListener parentListener, CustomAlertDialog dialog) {
        this.parentListener = parentListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // No break here: confirm starts fetchCities and falls through to the cancel case, so
            // both buttons dismiss the dialog; other view ids do nothing.
            case R.id.alertConfirm:
                parentListener.activity.fetchCities();
            case R.id.alertCancel:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
