/*
 * Screen that fetches the server's city list when connected and closes itself if the user cancels
 * the no-connection dialog. The reply fills two parallel lists, and the names are shown in a
 * ListView. A tap starts CityServiceV3 with the space id at the same position, reports RESULT_OK
 * to the caller and finishes. Both lists change only in fillList, after which the adapter is
 * notified.
 */
package bundle.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.Model;
import bundle.android.service.CityServiceV3;
import bundle.android.utils.Utils;
import bundle.android.views.activity.base.AbstractMainActivity;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the cities the server knows ("cities_list", the call the new-request map makes, here
 * without a place). Picking one loads that city through CityServiceV3 and closes the list.
 */
public class CitiesListActivity extends AbstractMainActivity {

    /**
     * Backs the adapter directly, so changes show only after notifyDataSetChanged.
     */
    private final ArrayList<String> cityNames = new ArrayList<String>();
    /**
     * Space id of each row, in the order of cityNames.
     */
    private final ArrayList<Integer> spaceIds = new ArrayList<Integer>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citieslist);

        getSupportActionBar().setTitle(getString(R.string.changeCity));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.my_view_citieslist);
        listView.setEmptyView(findViewById(R.id.my_view_textnocities));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cityNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent cityService = new Intent(CitiesListActivity.this, CityServiceV3.class);
                // position indexes both lists alike because fillList adds to them in step.
                cityService.putExtra(Model.EXTRA_SPACE_ID, spaceIds.get(position).intValue());
                startService(cityService);
                // Set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });

        // With true, cancelling the no-connection dialog also closes this screen, which has
        // nothing to show without the list.
        Utils.runOnNetworkCheck(this, new Runnable() {
            @Override
            public void run() {
                fetchCities();
            }
        }, true);
    }

    //region NETWORK

    /**
     * Asks for every city. The new-request map sends the same call with "city", "lat" and "lon",
     * which narrow the reply to the city there; this list leaves them out.
     */
    final void fetchCities() {
        HttpClientGetVolley client = new HttpClientGetVolley(app, new ApiRequestHelper("cities_list"));
        // The package name and the device language, e.g. "en", go with the request.
        client.addParameter("bundle_id", app.getPackageName());
        client.addParameter("locale", getResources().getConfiguration().locale.getLanguage());

        final CustomProgressDialog progressDialog = new CustomProgressDialog(this, getString(R.string.loading_please_wait_msg));
        // Shown right away; the listener dismisses it before anything else, so it is not left open
        // on an error or when the screen is closing.
        progressDialog.show();
        client.execute(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("HttpClientGetVolley - getCities() - Success", "response = " + response);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A screen that is already closing skips the rest.
                if (isFinishing()) {
                    return;
                }
                if (response == null || response.isEmpty()) {
                    Utils.showNetworkError(CitiesListActivity.this);
                    return;
                }
                try {
                    JSONParser jsonParser = new JSONParser(response);
                    // A non-success status shows the generic error; the list stays empty and the
                    // empty view stays visible.
                    if (jsonParser.getApiStatus().getType().equals("success")) {
                        fillList(jsonParser.getResponse().getJSONArray("cities"));
                    } else {
                        Utils.showNetworkError(CitiesListActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showNetworkError(CitiesListActivity.this);
                }
            }
        });
    }

    /**
     * Each entry is {"city":{"id","client_id","name",…}}; the row shows the name, with the state
     * when the reply has one.
     */
    private void fillList(JSONArray cities) throws JSONException {
        // Clearing first makes a repeated fetch replace the rows instead of appending to them.
        cityNames.clear();
        spaceIds.clear();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i).getJSONObject("city");
            String name = city.getString("name");
            // optString gives "" when state is absent. For example, name "Austin" with state "TX"
            // shows "Austin, TX", and without a state just "Austin".
            String state = city.optString("state", "");
            cityNames.add(state.isEmpty() ? name : name + ", " + state);
            // A missing "name" or "id" throws JSONException, which fetchCities turns into the
            // generic error.
            spaceIds.add(city.getInt("id"));
        }
        adapter.notifyDataSetChanged();
    }

    //endregion
}
