/*
 * Runs the final address check when submit is pressed. The typed text is geocoded in the
 * background, and the first result's locality parts are written into the activity. On the UI
 * thread the input, coordinates and camera are updated from the result. county, state, country and
 * requestType are then copied into extras, and the screen either returns RESULT_OK to its caller
 * or starts RequestConfirmationV3. The progress dialog passed in is shown in onPreExecute and
 * dismissed in onPostExecute. There is no onCancelled override here.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import bundle.android.model.vo.RequestDraftVO;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderAddressComponent;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.raltanex.plainview_tx.R;

import java.io.IOException;
import java.util.List;

/**
 * Geocodes the typed text at submit time, when the soft keyboard was already showing. On success
 * it moves the map to the result. It then always passes the locality on: back to a calling
 * activity with "localityChanged", or forward to the confirmation screen.
 */
class NewRequestMapActivityV3$VerifyAddressTask extends AsyncTask<Void, Void, Void> {
    /**
     * Null when the request could not be sent or threw IOException. onPostExecute then skips the
     * map update but still navigates.
     */
    GeocodeResponse geocodeResponse;
    final NewRequestMapActivityV3 activity;

    /**
     * Shown for the whole task. It must be non-null, since isShowing and show are called on it
     * without a check.
     */
    final CustomProgressDialog progressDialog;

    NewRequestMapActivityV3$VerifyAddressTask(NewRequestMapActivityV3 activity, final CustomProgressDialog progressDialog) {
        super();
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return geocodeAddress();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only the first result is used. An empty formatted address shows the addressUnavailable
        // text instead.
        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            List<GeocoderResult> addresses = geocodeResponse.getResults();

            activity.addressInput.setText(!addresses.get(0).getFormattedAddress().contentEquals("") ? addresses.get(0).getFormattedAddress() : activity.getString(R.string.addressUnavailable));
            // Coordinates arrive as BigDecimal and are stored as doubles before the camera move.
            activity.latitude = addresses.get(0).getGeometry().getLocation().getLat().doubleValue();
            activity.longitude = addresses.get(0).getGeometry().getLocation().getLng().doubleValue();
            // Zoom is four below the map's maximum, as in SearchAddressTask. For example, 21 gives
            // 17.
            NewRequestMapActivityV3.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activity.latitude, activity.longitude), NewRequestMapActivityV3.googleMap.getMaxZoomLevel() - 4));
        }

        // Runs whether or not geocoding succeeded, so after a failed lookup the locality from
        // earlier lookups is passed on.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Keys use the geocoder's type names. A null field is stored as a null value rather than
        // left out.
        activity.extras.putString("administrative_area_level_2", activity.county);
        activity.extras.putString("administrative_area_level_1", activity.state);
        activity.extras.putString("country", activity.country);
        if (activity.requestDraft == null){
            activity.requestDraft = new RequestDraftVO();
        }
        // requestType is added on both the return and the forward path.
        activity.extras.putSerializable("requestType", activity.requestType);
        //callingActivity could be request confirmation from the edit address case
        if (activity.getCallingActivity() != null) {
            Intent intent = new Intent();
            // localityChanged is added only on the return path. The forward path to confirmation
            // does not carry it.
            activity.extras.putBoolean("localityChanged", activity.addressChanged);
            intent.putExtras(activity.extras);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            // Started without finish, so the map screen stays on the back stack.
            Intent intent = new Intent(activity, RequestConfirmationV3.class);
            intent.putExtras(activity.extras);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown before doInBackground starts, so it covers the whole lookup.
        super.onPreExecute();

        progressDialog.show();
    }

    /**
     * Runs on the background thread and writes the activity fields directly. They are reset to
     * null only on an OK response, so a failed request keeps the previous values.
     */
    private Void geocodeAddress(){
        Geocoder geocoder = new Geocoder();
        // The request carries the typed text, activity.bounds and "en".
        GeocoderRequest verifiedAddressGeocoderRequest = new GeocoderRequestBuilder().setAddress(activity.addressInput.getText().toString()).setBounds(activity.bounds).setLanguage("en").getGeocoderRequest();

        // If the request is null, no call is made, geocodeResponse stays null and the OK branch is
        // skipped.
        if (verifiedAddressGeocoderRequest != null) {
            try {
                geocodeResponse = geocoder.geocode(verifiedAddressGeocoderRequest);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            // Only the first result is read. Any part missing from it stays null after the reset.
            GeocoderResult result = geocodeResponse.getResults().get(0);
            List<GeocoderAddressComponent> addressComponents = result.getAddressComponents();
            activity.city = null;
            activity.state = null;
            activity.county = null;
            activity.country = null;
            activity.zipcode = null;

            for (int i = 0; i < addressComponents.size(); i++) {
                GeocoderAddressComponent address = addressComponents.get(i);
                // Each type of a component is checked. For example, types [locality, political]
                // set only city.
                for (int j = 0; j < address.getTypes().size(); j++) {
                    String type = address.getTypes().get(j);
                    if (type.contentEquals("locality")) {
                        activity.city = address.getLongName();
                    }
                    if (type.contentEquals("administrative_area_level_1")) {
                        // state takes the short name; every other part takes the long name.
                        activity.state = address.getShortName();
                    }
                    if (type.contentEquals("administrative_area_level_2")) {
                        activity.county = address.getLongName();
                    }
                    if (type.contentEquals("country")) {
                        activity.country = address.getLongName();
                    }
                    if (type.contentEquals("postal_code")) {
                        activity.zipcode = address.getLongName();
                    }

                }
            }
        }
        return null;
    }
}
