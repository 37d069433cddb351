/*
 * Reverse geocodes one Location in the background into the activity's city, state, county, country
 * and zipcode. It then writes the first formatted address into the input and calls
 * checkAddressChanged to compare the new locality with the saved one. The submit button is
 * disabled from onPreExecute until the task ends, completed or cancelled. The fields are written
 * off the UI thread, and onPostExecute runs after them on the UI thread.
 */
package bundle.android.views.activity.base;

import android.location.Location;
import android.os.AsyncTask;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderAddressComponent;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.google.code.geocoder.model.LatLng;
import com.raltanex.plainview_tx.R;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

/**
 * Reverse geocodes one location into the activity's locality fields, and into the address input
 * unless the user is typing. The submit button stays disabled while it runs.
 */
class NewRequestMapActivityV3$ReverseGeocodeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set by the background step and checked again in onPostExecute. It is null if the geocode
     * call threw.
     */
    GeocodeResponse geocodeResponse;
    final NewRequestMapActivityV3 activity;
    /**
     * The location to look up, fixed at construction. Its coordinates are read only in the
     * background step.
     */
    final Location location;

    NewRequestMapActivityV3$ReverseGeocodeTask(NewRequestMapActivityV3 activity, Location location) {
        super();
        this.activity = activity;
        this.location = location;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return reverseGeocode();
    }

    /**
     * Runs off the UI thread. The locality fields are reset only on an OK response, so a failed
     * lookup keeps the previous locality.
     */
    private Void reverseGeocode() {
        Geocoder geocoder = new Geocoder();
        LatLng latlng = new LatLng();
        // new BigDecimal(double) keeps the exact binary value of each coordinate rather than a
        // rounded form.
        latlng.setLat(new BigDecimal(location.getLatitude()));
        latlng.setLng(new BigDecimal(location.getLongitude()));

        GeocoderRequestBuilder geocoderRequestBuilder = new GeocoderRequestBuilder();
        // Only a location is set on the request, with no address text.
        geocoderRequestBuilder.setLocation(latlng);

        GeocoderRequest request = geocoderRequestBuilder.setLanguage("en").getGeocoderRequest();

        try {
            // IOException is printed and leaves geocodeResponse null, so neither the fields nor
            // the input change.
            geocodeResponse = geocoder.geocode(request);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            // Only the first result is used, both here and for the formatted address in
            // onPostExecute.
            GeocoderResult result = geocodeResponse.getResults().get(0);

            List<GeocoderAddressComponent> addressComponents = result.getAddressComponents();
            activity.city = null;
            activity.state = null;
            activity.county = null;
            activity.country = null;
            activity.zipcode = null;

            // A field whose type is missing from the first result stays null. For example, a
            // result with no postal_code leaves zipcode null even if an earlier lookup had set it.
            for (int i=0; i<addressComponents.size(); i++) {
                GeocoderAddressComponent address = addressComponents.get(i);
                for (int j=0; j<address.getTypes().size(); j++) {
                    String type = address.getTypes().get(j);
                    if(type.contentEquals("locality")) {
                        activity.city = address.getLongName();
                    }
                    if(type.contentEquals("administrative_area_level_1")) {
                        // The short name for state, as in SearchAddressTask,
                        // PreviousAddressTask and VerifyAddressTask, so that
                        // checkAddressChanged compares like with like.
                        activity.state = address.getShortName();
                    }
                    if(type.contentEquals("administrative_area_level_2")) {
                        activity.county = address.getLongName();
                    }
                    if(type.contentEquals("country")) {
                        activity.country = address.getLongName();
                    }
                    // zipcode is filled here but has no counterpart in PreviousAddressTask, so it
                    // does not take part in the change check.
                    if(type.contentEquals("postal_code")) {
                        activity.zipcode = address.getLongName();
                    }

                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The same OK check as the background step, so the UI is updated only when the fields
        // were.
        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            List<GeocoderResult> results = geocodeResponse.getResults();
            // Text typed while the lookup ran is not overwritten. address then records whatever
            // the input holds.
            if (!activity.addressInput.isFocused()) {
                // An empty formatted address shows the addressUnavailable text instead.
                activity.addressInput.setText(!results.get(0).getFormattedAddress().contentEquals("") ? results.get(0).getFormattedAddress() : activity.getString(R.string.addressUnavailable));
            }
            activity.address = activity.addressInput.getText().toString();
            // Compares the new locality with the one the screen was opened with.
            activity.checkAddressChanged();
        }

        //Enable the verify button after geo coder finished running
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(true);
    }

    @Override
    protected void onPreExecute() {
        //Disable the verify button while geo coder is running
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(false);
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute when the task is cancelled, so submit is re-enabled here.
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(true);
    }
}
