/*
 * Wraps one call to the activity's fetchCities in a Runnable so it can be run later. Only
 * ActivityNotFoundException is caught.
 */
package bundle.android.views.activity.base;

import android.content.ActivityNotFoundException;

/**
 * Retry for fetchCities after the no-connection dialog. An ActivityNotFoundException is printed,
 * not rethrown.
 */
class NewRequestMapActivityV3$FetchCitiesRetry implements Runnable {
    /**
     * The activity whose fetchCities is called on each run.
     */
    final NewRequestMapActivityV3 activity;

    NewRequestMapActivityV3$FetchCitiesRetry(NewRequestMapActivityV3 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.fetchCities();
        } catch(ActivityNotFoundException anfe){
            anfe.printStackTrace();
        }
    }
}
