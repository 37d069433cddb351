/*
 * Forward geocodes one address string in the background and writes the first result's locality
 * parts into the activity. On the UI thread it then puts the formatted address in the input,
 * stores the coordinates, moves the shared googleMap there and calls checkAddressChanged. The
 * camera move sets off a reverse geocode of its own, so the locality fields and input may be
 * written again after this task. Submit is disabled from onPreExecute until completion or
 * cancellation.
 */
package bundle.android.views.activity.base;

import android.os.AsyncTask;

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
 * Forward geocodes an address from searchAddress, fills the input with the first result and moves
 * the camera there. Submit is disabled meanwhile.
 */
class NewRequestMapActivityV3$SearchAddressTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set only in the background step. It is null when the geocode call threw IOException.
     */
    GeocodeResponse geocodeResponse;
    final NewRequestMapActivityV3 activity;
    /**
     * The text passed to searchAddress, fixed when the task is created.
     */
    final String address;

    NewRequestMapActivityV3$SearchAddressTask(NewRequestMapActivityV3 activity, String address) {
        super();
        this.activity = activity;
        this.address = address;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return geocodeAddress();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            // Only the first result is used for the text, the coordinates and the camera.
            List<GeocoderResult> addresses = geocodeResponse.getResults();

            // An empty formatted address shows the addressUnavailable text instead.
            activity.addressInput.setText(!addresses.get(0).getFormattedAddress().contentEquals("") ? addresses.get(0).getFormattedAddress() : activity.getString(R.string.addressUnavailable));
            // The geocoder gives coordinates as BigDecimal. They are converted to double for the
            // activity fields and the camera target.
            activity.latitude = addresses.get(0).getGeometry().getLocation().getLat().doubleValue();
            activity.longitude = addresses.get(0).getGeometry().getLocation().getLng().doubleValue();
            // This camera move triggers onCameraChange, which reverse geocodes the new center and
            // may replace the input text again.
            NewRequestMapActivityV3.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activity.latitude, activity.longitude), NewRequestMapActivityV3.googleMap.getMaxZoomLevel() - 4));

            // Runs after the locality fields were filled in the background.
            activity.checkAddressChanged();
        }
        //Enable the verify button after geo coder finished running
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(true);
    }

    @Override
    protected void onPreExecute() {
        // Disabled before the background step starts, so a submit cannot read half-written
        // locality fields.
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(false);
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute when cancelled, so submit does not stay disabled.
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(true);
    }

    /**
     * Runs off the UI thread with the address, activity.bounds and "en". The locality fields are
     * cleared only for an OK response.
     */
    private Void geocodeAddress(){
        Geocoder geocoder = new Geocoder();
        GeocoderRequest request = new GeocoderRequestBuilder().setAddress(address).setBounds(activity.bounds).setLanguage("en").getGeocoderRequest();

        try {
            // IOException is printed and leaves geocodeResponse null. onPostExecute then only
            // re-enables submit.
            geocodeResponse = geocoder.geocode(request);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            // Only the first result's components are read. A field with no matching type stays
            // null after the reset.
            GeocoderResult result = geocodeResponse.getResults().get(0);
            List<GeocoderAddressComponent> addressComponents = result.getAddressComponents();
            activity.city = null;
            activity.state = null;
            activity.county = null;
            activity.country = null;
            activity.zipcode = null;

            for (int i = 0; i < addressComponents.size(); i++) {
                GeocoderAddressComponent addressComponent = addressComponents.get(i);
                // A component with several types is checked against each. For example, types
                // [locality, political] set only city.
                for (int j = 0; j < addressComponent.getTypes().size(); j++) {
                    String type = addressComponent.getTypes().get(j);
                    if (type.contentEquals("locality")) {
                        activity.city = addressComponent.getLongName();
                    }
                    if (type.contentEquals("administrative_area_level_1")) {
                        activity.state = addressComponent.getShortName();
                    }
                    if (type.contentEquals("administrative_area_level_2")) {
                        activity.county = addressComponent.getLongName();
                    }
                    if (type.contentEquals("country")) {
                        activity.country = addressComponent.getLongName();
                    }
                    // zipcode is set only by the forward and reverse lookups, never by
                    // PreviousAddressTask.
                    if (type.contentEquals("postal_code")) {
                        activity.zipcode = addressComponent.getLongName();
                    }

                }
            }
        }
        return null;
    }
}
