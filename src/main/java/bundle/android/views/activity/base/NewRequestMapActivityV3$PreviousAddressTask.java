/*
 * Geocodes one address string in the background and stores the first result's components in the
 * activity's previousCity, previousState, previousCounty and previousCountry fields. The geocode
 * call and all field writes run on the background thread. onPostExecute only re-enables the submit
 * button. Submit is disabled in onPreExecute and re-enabled whether the task completes or is
 * cancelled, so the user cannot submit before the comparison baseline is ready.
 */
package bundle.android.views.activity.base;

import android.os.AsyncTask;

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
 * Geocodes the address the screen was opened with and fills only the previous* fields that
 * checkAddressChanged compares against. It changes neither the camera nor the input text.
 */
class NewRequestMapActivityV3$PreviousAddressTask extends AsyncTask<Void, Void, Void> {
    /**
     * Written on the background thread and read in onPostExecute. It stays null when the geocode
     * call throws IOException.
     */
    GeocodeResponse geocodeResponse;
    final NewRequestMapActivityV3 activity;
    /**
     * The address text to geocode, fixed when the task is created.
     */
    final String address;

    NewRequestMapActivityV3$PreviousAddressTask(NewRequestMapActivityV3 activity, String address) {
        super();
        this.activity = activity;
        this.address = address;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return geocodeAddressQuietly();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            geocodeResponse.getResults();
        }
        // Re-enabled on both OK and failed responses, so a failed lookup never leaves submit
        // locked.
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(true);
    }

    @Override
    protected void onPreExecute() {
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(false);
    }

    @Override
    protected void onCancelled() {
        // onPostExecute does not run after cancellation, so the button is re-enabled here instead.
        activity.findViewById(R.id.requestSubmitAccept).setEnabled(true);
    }

    private Void geocodeAddressQuietly(){
        Geocoder geocoder = new Geocoder();
        // The same bounds and "en" language as SearchAddressTask and VerifyAddressTask, so the
        // names returned can be compared with theirs.
        GeocoderRequest addressGeocoderRequest = new GeocoderRequestBuilder().setAddress(address).setBounds(activity.bounds).setLanguage("en").getGeocoderRequest();

        try {
            // On IOException the trace is printed and geocodeResponse stays null. The previous*
            // fields then keep their old values.
            geocodeResponse = geocoder.geocode(addressGeocoderRequest);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reset only on an OK response. No previous zip code is kept, so the zip code never
        // affects addressChanged.
        if (geocodeResponse != null && geocodeResponse.getStatus() == GeocoderStatus.OK) {
            // Only the first of possibly several results is read.
            GeocoderResult result = geocodeResponse.getResults().get(0);
            List<GeocoderAddressComponent> addressComponents = result.getAddressComponents();
            activity.previousCity = null;
            activity.previousState = null;
            activity.previousCounty = null;
            activity.previousCountry = null;

            // A field whose type does not appear stays null after the reset. For example, a rural
            // result with no locality leaves previousCity null.
            for (int i = 0; i < addressComponents.size(); i++) {
                GeocoderAddressComponent addressComponent = addressComponents.get(i);
                // A component can carry several types, and each type is checked. So types
                // [locality, political] fill previousCity, and "political" matches nothing.
                for (int j = 0; j < addressComponent.getTypes().size(); j++) {
                    String type = addressComponent.getTypes().get(j);
                    if (type.contentEquals("locality")) {
                        activity.previousCity = addressComponent.getLongName();
                    }
                    if (type.contentEquals("administrative_area_level_1")) {
                        // The short name, matching how the current state is stored.
                        activity.previousState = addressComponent.getShortName();
                    }
                    if (type.contentEquals("administrative_area_level_2")) {
                        activity.previousCounty = addressComponent.getLongName();
                    }
                    if (type.contentEquals("country")) {
                        activity.previousCountry = addressComponent.getLongName();
                    }
                }
            }
        }
        return null;
    }
}
