package bundle.android.views.activity.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.utils.Utils;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import org.json.JSONException;

/**
 * Lets the submitter mark a request as completed, with an optional closing comment. On success
 * the screen finishes with RESULT_OK, which the details screen reads as "closed".
 */
public class RequestCloseActivityV3 extends AbstractMainActivity {

	//---- views ----
	EditText commentInput;

	//---- variables ----
	int requestId = 0;

	private String logTag = RequestCloseActivityV3.class.getName();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.completeRequest));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.v3requestclose);

		commentInput = (EditText) findViewById(R.id.closeCommentInput);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			requestId = extras.getInt("request_id");
		}

		// Leaving by Back or Up gives RESULT_CANCELED, so the caller keeps the old status.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Sends request_close with the comment. Called from the button's android:onClick.
	 */
	public void closeRequest(View view) {
		final CustomProgressDialog dialog = new CustomProgressDialog(this, getString(R.string.closingRequest));
		if (!this.isFinishing()) {
			dialog.show();
		}

		HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("request_close"));

		client.addParameter("request_id", String.valueOf(this.requestId));
		client.addParameter("comment", this.commentInput.getText().toString());

		if (app.getApiKey() != null && !app.getApiKey().equals("")) {
			client.addParameter("api_key", app.getApiKey());
		}

		client.addParameter("bundle_id", app.getPackageName());
		client.addParameter("locale", getResources().getConfiguration().locale.getLanguage());

		client.execute(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("HttpClientPostVolley - closeRequest() - Success", "response = " + response);

				if (isFinishing()) {
					return;
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				if (response != null && !response.isEmpty()) {
					try {
						JSONParser json = new JSONParser(response);

						if (json.getApiStatus().getType().equals("success")) {
							// The details screen marks the request completed on any result but
							// RESULT_CANCELED.
							setResult(RESULT_OK);
							finish();
						} else {
							final CustomAlertDialog alert = new CustomAlertDialog(RequestCloseActivityV3.this, getString(R.string.ErrorPastTense), json.getApiStatus().getMessage(), getString(R.string.OkButton), null);
							alert.setButtonListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alert.dismiss();
								}
							});
							alert.show();
						}
					} catch (JSONException e) {
						Log.e(logTag, e.toString());
						Utils.showNetworkError(RequestCloseActivityV3.this);
					}
				} else {
					Utils.showNetworkError(RequestCloseActivityV3.this);
				}
			}
		});
	}
}
