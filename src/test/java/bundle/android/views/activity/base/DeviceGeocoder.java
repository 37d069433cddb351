/*
 * Shadows Geocoder's listener-based getFromLocationName. The name is sent over HTTP to a geocoding
 * JSON endpoint, the whole reply is read, and up to max entries of its "results" array become
 * Addresses, each with a formatted line, a latitude and a longitude. Any failure, from the
 * connection to a missing JSON field, is reported once through onError and delivers no results;
 * otherwise onGeocode receives the list, which may be empty.
 */
package bundle.android.views.activity.base;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Plays the device's geocoding service for the platform Geocoder: a name is looked up in the
 * replacement server's geocoding (through the proxy that AppHost.startServer sets, as
 * geocoder-java does), and its results come back as Addresses.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<Address>();
        try {
            // URLEncoder turns spaces into '+' and escapes commas and other reserved characters,
            // so the whole name stays a single address parameter.
            URL url = new URL("http://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(name, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // entire body as one token; an empty body throws and ends up in onError.
                JSONArray results = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("results");
                // Stops at max or at the end of the results: max 1 with three results yields one
                // Address, and max 0 yields an empty list.
                for (int i = 0; i < results.length() && i < max; i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    Address address = new Address(Locale.US);
                    address.setAddressLine(0, result.getString("formatted_address"));
                    address.setLatitude(location.getDouble("lat"));
                    address.setLongitude(location.getDouble("lng"));
                    found.add(address);
                }
            }
        } catch (Exception e) {
            // The return keeps onGeocode from also being called, so the listener hears exactly one
            // outcome.
            listener.onError(e.toString());
            return;
        }
        listener.onGeocode(found);
    }
}
