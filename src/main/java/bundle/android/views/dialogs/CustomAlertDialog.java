/*
 * Shows an alert with no system title bar, built from a custom layout with a title, a message and
 * up to two buttons. Both constructors inflate the layout, bind its views and then fill them
 * through populate, which hides any part whose text is null or empty. The caller attaches one
 * click listener to both buttons with setButtonListener.
 */
package bundle.android.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class CustomAlertDialog extends Dialog {

    TextView titleView;
    TextView messageView;
    Button confirmButton;
    Button cancelButton;
    LinearLayout buttonsLayout;

    public CustomAlertDialog(Context context, String title, String message, String confirm, String cancel) {
        super(context);

        // Must come before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customalertdialog);

        // Binding needs the content view to be set already, or the required views can't be found.
        ButterKnife.inject(this);

        populate(title, message, confirm, cancel);
    }

    public CustomAlertDialog(Context context, String message, String confirm, String cancel) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customalertdialog);

        ButterKnife.inject(this);

        populate(null, message, confirm, cancel);
    }

    private void populate(String title, String message, String confirm, String cancel) {
        // A null or empty string hides the view with GONE, so it takes no space. Non-empty text
        // replaces the layout's text.
        if (title == null || title.isEmpty()) {

            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        if (message == null || message.isEmpty()) {

            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        if (cancel == null || cancel.isEmpty()) {

            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancel);
        }
        if (confirm == null || confirm.isEmpty()) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setText(confirm);
        }

        // If both button texts are empty or null, the whole button row is hidden as well.
        if (cancelButton.getVisibility() == View.GONE && confirmButton.getVisibility() == View.GONE) {
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The same listener serves both buttons, so it has to tell them apart by the clicked view.
     */
    public final void setButtonListener(View.OnClickListener listener) {

        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

}
