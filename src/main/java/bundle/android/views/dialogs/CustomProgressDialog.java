/*
 * Shows a dialog with no system title bar and no cancel behavior, displaying one title line from a
 * custom layout.
 */
package bundle.android.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class CustomProgressDialog extends Dialog {

    TextView titleView;

    public CustomProgressDialog(Context context, String title) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customprogressdialog);

        ButterKnife.inject(this);

        titleView.setText(title);

        setCancelable(false);
    }

    /**
     * Calls dismiss directly rather than cancel, so the back key closes the dialog despite
     * setCancelable(false). Touches outside it still don't close it, and no cancel listener fires.
     */
    @Override
    public void onBackPressed() {

        dismiss();
    }
}
