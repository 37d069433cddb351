/*
 * Turns the keyboard's search, done or next action, or a hardware Enter press in the address
 * field, into a call to the activity's hideKeyboardAndSearch.
 */
package bundle.android.views.activity.base;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class NewRequestMapActivityV3$EditTextListener implements TextView.OnEditorActionListener {
    final NewRequestMapActivityV3 activity;

    NewRequestMapActivityV3$EditTextListener(NewRequestMapActivityV3 activity) {
        this.activity = activity;

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The event can be null for IME actions, hence the check; only Enter's key-down matches,
        // and returning true consumes it.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            activity.hideKeyboardAndSearch();
            handled = true;
        }
        return handled;
    }
}
