/*
 * Clears focus from the address input whenever the map layout is touched, so that
 * ReverseGeocodeTask, which skips a focused input, can write results into it again.
 */
package bundle.android.views.activity.base;

import android.view.MotionEvent;
import android.view.View;

class NewRequestMapActivityV3$MapTouchListener implements View.OnTouchListener {
    /**
     * The activity whose addressInput loses focus.
     */
    final NewRequestMapActivityV3 activity;

    NewRequestMapActivityV3$MapTouchListener(NewRequestMapActivityV3 activity) {
        this.activity = activity;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the map layout takes focus off the address input. Returning false leaves
        // the touch unconsumed.
        activity.addressInput.clearFocus();
        return false;
    }
}
