/*
 * Supplies address suggestions for an autocomplete field from the Places autocomplete web service.
 * getFilter returns a new PlacesAutoCompleteAdapter$PredictionFilter over this adapter on each
 * call. fetchPredictions performs a blocking HTTP request, reads the whole JSON reply and turns
 * each prediction into a PlacesItem. getView shows an item's street and city from the items list
 * in a row whose holder is kept in the view tag.
 */
package bundle.android.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import bundle.android.views.activity.base.NewRequestMapActivityV3;

import com.raltanex.plainview_tx.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final LayoutInflater inflater;

    /** Empty until a filter run replaces it with a completed fetch. */
    List<PlacesAutoCompleteAdapter$PlacesItem> items = new ArrayList<PlacesAutoCompleteAdapter$PlacesItem>();

    /**
     * The context must be a NewRequestMapActivityV3, because fetchPredictions casts it to read its
     * last known location; any other context throws ClassCastException there.
     */
    public PlacesAutoCompleteAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        PlacesAutoCompleteAdapter$ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.places_auto_complete_list_item, parent, false);
            holder = new PlacesAutoCompleteAdapter$ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PlacesAutoCompleteAdapter$ViewHolder) convertView.getTag();
        }

        PlacesAutoCompleteAdapter$PlacesItem placesItem = (PlacesAutoCompleteAdapter$PlacesItem) getItem(position);
        if (placesItem != null) {

            // Only the city has an else branch, so when the street is null or empty a recycled
            // row's street view keeps whatever text it had.
            if (placesItem.street != null && !placesItem.street.isEmpty())
                holder.street.setText(placesItem.street);

            if (placesItem.city != null && !placesItem.city.isEmpty())
                holder.city.setText(placesItem.city);
            else
                holder.city.setText("");
        }
        return convertView;
    }


    public Filter getFilter() {
        return new PlacesAutoCompleteAdapter$PredictionFilter(this);
    }


    /**
     * Blocks the calling thread for the whole request. It returns null on a malformed URL or an
     * I/O failure. A JSONException before the predictions array is read also gives null, while one
     * inside the loop returns the items added so far.
     */
    final List<PlacesAutoCompleteAdapter$PlacesItem> fetchPredictions(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The base URL can be replaced with the places.url system property; the key from
            // resources and the URL-encoded input are appended as query parameters.
            StringBuilder sb = new StringBuilder(System.getProperty("places.url", "https://maps.googleapis.com/maps/api/place/autocomplete/json"));

            sb.append("?key=" + context.getString(R.string.placeskey));
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            Location location = ((NewRequestMapActivityV3) context).lastLocation;

            // The location bias is sent only when a fix exists and neither coordinate is exactly
            // 0.0; latitude 40.5 and longitude -3.2 append location=40.5,-3.2 and radius=100.
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                sb.append("&location=" + location.getLatitude() + "," + location.getLongitude());
                sb.append("&radius=100");
            }

            URL url = new URL(sb.toString());
            Log.d("PlacesAutoCompleteAdapter", url.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());


            // Reads the body in chunks of up to 1024 chars until read returns -1, appending each
            // chunk to jsonResults.
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e("PlacesAutoCompleteAdapter", "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e("PlacesAutoCompleteAdapter", "Error connecting to Places API", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }


        // street and city live outside the loop, so a prediction whose description is empty is
        // stored with the previous prediction's street and city.
        List<PlacesAutoCompleteAdapter$PlacesItem> predictionItems = null;
        String street = "";
        String city = "";


        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            predictionItems = new ArrayList<PlacesAutoCompleteAdapter$PlacesItem>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {

                String item = predsJsonArray.getJSONObject(i).getString("description");

                if (item != null && !item.isEmpty()) {
                    // street is the text before the first comma, city the text between the first and the last comma
                    int firstComma = item.indexOf(",");
                    int lastComma = item.lastIndexOf(",");
                    // For "12 Main St, Springfield, IL, USA", firstComma is 10, giving street "12
                    // Main St" and city "Springfield, IL". "Paris, France" has one comma, so city
                    // is empty. Text with no comma becomes the whole trimmed street.
                    street = firstComma >= 0 ? item.substring(0, firstComma).trim() : item.trim();
                    city = lastComma > firstComma ? item.substring(firstComma + 1, lastComma).trim() : "";
                }

                predictionItems.add(new PlacesAutoCompleteAdapter$PlacesItem(this, item, street, city));

            }
        } catch (JSONException e) {
            Log.e("PlacesAutoCompleteAdapter", "Cannot process JSON results", e);
        }


        return predictionItems;
    }

}
