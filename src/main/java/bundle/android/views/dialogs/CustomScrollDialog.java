/*
 * Shows a dialog with no system title bar, built from its own layout. It has an optional title, an
 * optional cancel button and a confirm button that is always shown, and both buttons share one
 * listener.
 */
package bundle.android.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class CustomScrollDialog extends Dialog {

    TextView titleView;
    Button confirmButton;
    Button cancelButton;

    public CustomScrollDialog(Context context, String title, String confirm, String cancel) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customscrolldialog);

        ButterKnife.inject(this);

        if (title == null || title.isEmpty()) {

            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        // Back presses and touches outside the dialog don't cancel it.
        setCancelable(false);
        if (cancel == null || cancel.isEmpty()) {

            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancel);
        }
        // Unlike the cancel button, the confirm button is never hidden. Empty text leaves the
        // label from the layout.
        if (confirm != null && !confirm.isEmpty()) {
            confirmButton.setText(confirm);
        }

    }

    /**
     * The single listener must tell the two buttons apart by the clicked view.
     */
    public final void setButtonListener(View.OnClickListener listener) {

        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

}
