/*
 * Shows a dialog with no system title bar, holding an optional title, a date picker opened at a
 * given date, and a single confirm button.
 */
package bundle.android.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.util.Calendar;
import java.util.Date;

public class CustomDateDialog extends Dialog {

    TextView titleView;
    DatePicker datePicker;
    Button confirmButton;
    Button cancelButton;

    public CustomDateDialog(Context context, String title, Date startDate, String confirm) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.datealertdialog);

        ButterKnife.inject(this);

        if (title == null || title.isEmpty()) {

            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        Calendar cal = Calendar.getInstance();
        // startDate must not be null, because Calendar.setTime rejects null. No change listener is
        // passed to init.
        cal.setTime(startDate);
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), null);
        // setMaxDate and setMinDate exist only from Honeycomb on, so older devices get an
        // unbounded picker. Newer devices allow dates from 1 January 2000 up to now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePicker.setMaxDate(new Date().getTime());

            Calendar minDateCalendar = Calendar.getInstance();
            // Months are zero-based, so 0 is January. The time is midnight in the default time
            // zone.
            minDateCalendar.set(2000, 0, 1, 0, 0, 0);
            datePicker.setMinDate(minDateCalendar.getTime().getTime());
        }
        // The cancel button is always hidden, although setButtonListener still attaches the
        // listener to it.
        cancelButton.setVisibility(View.GONE);

        // Without confirm text, the button keeps the text from the layout.
        if (confirm != null && !confirm.isEmpty()) {
            confirmButton.setText(confirm);
        }

    }

    public final void setButtonListener(View.OnClickListener listener) {

        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

}
