/*
 * Loads the request type and draft from the launch extras on a background thread, then builds the
 * map on the UI thread. The activity passes its extras as the first bundle and its saved state as
 * the second. doInBackground stores the saved state and returns the extras. onPostExecute hands
 * the saved state to initMap and, when a calling activity exists, geocodes the extras'
 * formattedAddress as the previous address.
 */
package bundle.android.views.activity.base;

import android.os.AsyncTask;
import android.os.Bundle;

import bundle.android.PublicStuff;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestTypeVO;

class NewRequestMapActivityV3$AsyncRequestParse extends AsyncTask<Bundle, Void, Bundle> {
    Bundle savedState;
    final NewRequestMapActivityV3 activity;

    NewRequestMapActivityV3$AsyncRequestParse(NewRequestMapActivityV3 activity) {
        super();
        this.activity = activity;

    }

    @Override
    protected Bundle doInBackground(Bundle... bundle) {
        // Kept in a field because onPostExecute only receives the returned extras.
        savedState = bundle[1];

        if (bundle[0] != null) {
            if (bundle[0].containsKey("requestType")) {
                activity.requestType = (RequestTypeVO) bundle[0].getSerializable("requestType");
            }
            if (bundle[0].containsKey("requestData")) {
                activity.requestDraft = (RequestDraftVO) bundle[0].getSerializable("requestData");
            }
            activity.latitude = PublicStuff.position.latitude;
            activity.longitude = PublicStuff.position.longitude;
        }
        activity.latitude = activity.application.getDefaultLatitude();
        activity.longitude = activity.application.getDefaultLongitude();
        return bundle[0];
    }

    @Override
    protected void onPostExecute(Bundle bundleExtra) {
        activity.initMap(savedState);
        if (activity.getCallingActivity() != null && bundleExtra != null && bundleExtra.containsKey("formattedAddress")) {
            activity.lookupPreviousAddress(bundleExtra.getString("formattedAddress"), true);
        }
    }
}
