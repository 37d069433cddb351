package bundle.android.views.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestTypeVO;

import com.raltanex.plainview_tx.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user choose which requests the map shows. It receives the caller's "filters" map
 * (nearby, latitude, longitude), adds the chosen keys (status, requestTypeId, radius,
 * userRequests, followedRequests, commentedRequests) and returns the map as "filters" with
 * RESULT_OK.
 */
public class FilterActivityV3 extends AbstractMainActivity {

	//---- views ----
	Spinner statusSpinner, typeSpinner, radiusSpinner;
	CheckBox userRequestsBox, followedRequestsBox, commentedRequestsBox;

	//---- variables ----
	private HashMap<String, String> filters;

	// "" in the value lists means no filter, so the key is not sent.
	private final String[] statusValues = { "", Model.REQUEST_STATUS_SUBMITTED, Model.REQUEST_STATUS_RECEIVED,
			Model.REQUEST_STATUS_IN_PROGRESS, Model.REQUEST_STATUS_COMPLETED };
	// radius in miles
	private final String[] radiusValues = { "", "1", "5", "10", "25" };
	private final ArrayList<String> typeValues = new ArrayList<String>();

	private String logTag = FilterActivityV3.class.getName();

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.action_filter));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.v3filter);

		statusSpinner = (Spinner) findViewById(R.id.filterStatusSpinner);
		typeSpinner = (Spinner) findViewById(R.id.filterTypeSpinner);
		radiusSpinner = (Spinner) findViewById(R.id.filterRadiusSpinner);
		userRequestsBox = (CheckBox) findViewById(R.id.filterUserRequests);
		followedRequestsBox = (CheckBox) findViewById(R.id.filterFollowedRequests);
		commentedRequestsBox = (CheckBox) findViewById(R.id.filterCommentedRequests);

		// The caller's map is kept, so nearby, latitude and longitude go back unchanged.
		Bundle extras = getIntent().getExtras();
		filters = extras != null ? (HashMap<String, String>) extras.getSerializable("filters") : null;
		if (filters == null) {
			filters = new HashMap<String, String>();
		}

		// status
		ArrayList<String> statusNames = new ArrayList<String>();
		statusNames.add(getString(R.string.filterAll));
		statusNames.add(getString(R.string.statusSubmitted));
		statusNames.add(getString(R.string.statusReceived));
		statusNames.add(getString(R.string.statusInProgress));
		statusNames.add(getString(R.string.statusCompleted));
		statusSpinner.setAdapter(createAdapter(statusNames));

		// request types stored with the city data
		ArrayList<String> typeNames = new ArrayList<String>();
		typeNames.add(getString(R.string.filterAll));
		typeValues.add("");
		try {
			List<RequestTypeVO> types = getDatabaseHelper().getRequestTypeDao().queryForAll();
			for (RequestTypeVO type : types) {
				String id = String.valueOf(type.getId());
				// Surveys and categories are not request types; a type stored twice is listed once.
				if (!type.getIs_survey() && !type.getIsCategory() && type.getName() != null && !typeValues.contains(id)) {
					typeNames.add(type.getName());
					typeValues.add(id);
				}
			}
		} catch (SQLException e) {
			Log.e(logTag, e.toString());
		}
		typeSpinner.setAdapter(createAdapter(typeNames));

		// radius
		ArrayList<String> radiusNames = new ArrayList<String>();
		radiusNames.add(getString(R.string.filterAnyDistance));
		for (int i = 1; i < radiusValues.length; i++) {
			radiusNames.add(getString(R.string.filterWithinMiles, radiusValues[i]));
		}
		radiusSpinner.setAdapter(createAdapter(radiusNames));

		// The user's own lists need a logged-in user.
		boolean loggedIn = app.getApiKey() != null && !app.getApiKey().equals("");
		userRequestsBox.setEnabled(loggedIn);
		followedRequestsBox.setEnabled(loggedIn);
		commentedRequestsBox.setEnabled(loggedIn);
	}

	private ArrayAdapter<String> createAdapter(List<String> names) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Returns the chosen filters to the caller. Called from the button's android:onClick.
	 */
	public void applyFilters(View view) {
		putChoice("status", statusValues[statusSpinner.getSelectedItemPosition()]);
		putChoice("requestTypeId", typeValues.get(typeSpinner.getSelectedItemPosition()));
		putChoice("radius", radiusValues[radiusSpinner.getSelectedItemPosition()]);
		putChoice("userRequests", userRequestsBox.isEnabled() && userRequestsBox.isChecked() ? "1" : "");
		putChoice("followedRequests", followedRequestsBox.isEnabled() && followedRequestsBox.isChecked() ? "1" : "");
		putChoice("commentedRequests", commentedRequestsBox.isEnabled() && commentedRequestsBox.isChecked() ? "1" : "");

		Bundle bundle = new Bundle();
		bundle.putSerializable("filters", filters);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	// An empty choice removes the key, so it is not sent.
	private void putChoice(String key, String value) {
		if (value == null || value.equals("")) {
			filters.remove(key);
		} else {
			filters.put(key, value);
		}
	}
}
