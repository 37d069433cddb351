/*
 * Turns a serialized draft from the intent into a "request_submit" POST. It picks a device
 * location, adds the draft's fields, the device coordinates and the custom fields as parameters,
 * and sends the call with a SubmitResponseListener. Instance fields hand state to the helper
 * classes: context for the toasts and the main looper, app for the draft list, and draftIndex,
 * which the listener copies when it is built. Without draft data, only an error toast is posted.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.model.vo.CustomFieldVO;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.utils.CurrentLocation;
import bundle.android.utils.DataStore;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs on the IntentService worker thread, one intent at a time. It builds a "request_submit" call
 * from a serialized RequestDraftVO and hands the reply to SubmitResponseListener, which takes
 * draftIndex when it is made and reads app and context from this instance.
 */
public class SubmitRequestServiceV3 extends IntentService {

	private Location location;
	private double latitude;
	private double longitude;
	/**
	 * Set at the start of each intent; ErrorToastRunnable and, through the listener,
	 * SubmitFailureRunnable read it for toasts and the main looper.
	 */
	Context context;
	/**
	 * Index of the saved draft being sent, or -1 for a new request.
	 */
	int draftIndex = -1;
	private final HashMap<String, String> extraParams = new HashMap<String, String>();
	PublicStuffApplication app;

	public SubmitRequestServiceV3() {
		super("SubmitRequestServiceV3");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		context = this;

		RequestDraftVO requestData = null;
		DataStore dataStore = new DataStore(this);
		extraParams.clear();
		app = ((PublicStuffApplication)getApplicationContext());

		//getting the current readed location
		location = CurrentLocation.getLastLocation(LocationListenerAgent.gpsManager);
		Location lastLocation = dataStore.lastLocation;
		if(!CurrentLocation.isBetterLocation(location,lastLocation)){
			//the stored location is preferred over the current one
			location = lastLocation;
		}
		if (location==null) {
			//if no location is available falling back to the app's default coordinates
			latitude = app.getDefaultLatitude();
			longitude = app.getDefaultLongitude();
		}
		else {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		// Reset for each intent because one service instance can handle several intents in turn.
		// Without this, an intent lacking "requestDraft" would reuse an earlier index, and the
		// listener could remove the wrong draft.
		draftIndex = -1;
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey("requestDraft"))
				draftIndex = extras.getInt("requestDraft");
			if (extras.containsKey("requestData"))
				requestData = (RequestDraftVO) extras.getSerializable("requestData");
		}

		Crashlytics.setUserIdentifier(app.getApiKey());

		if (requestData != null) {

			Crashlytics.log(Log.DEBUG, "Crashlytics logging - SubmitRequestServiceV3", requestData.toString());
			//building the request parameters
			HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("request_submit"));
			// A missing zipcode is sent as "0".
			client.addParameter("zipcode", (requestData.getZipcode() != null) ? requestData.getZipcode() : "0");
			// A null, empty or literal "null" address is replaced by a fixed placeholder text.
			client.addParameter("address", ((requestData.getAddress() != null) && (!requestData.getAddress().equals("")) && (!requestData.getAddress().equals("null"))) ? requestData.getAddress() : "No address available");
			client.addParameter("space_id", String.valueOf(requestData.getSpaceId()));
			client.addParameter("request_type_id", String.valueOf(requestData.getRequestType().getId()));
			client.addParameter("is_private", (requestData.getPrivate()) ? "1" : "0");
			client.addParameter("title", requestData.getTitle());
			if (requestData.getDescription() != null) {
				client.addParameter("description", requestData.getDescription());
			}
			client.addParameter("used_location","1");
			// These are the draft's own coordinates; the device position goes into the original_*
			// parameters below, and only when a location was found.
			client.addParameter("latitude", String.valueOf(requestData.getLatitude()));
			client.addParameter("longitude", String.valueOf(requestData.getLongitude()));
			if(location!=null){
				client.addParameter("original_lat", (String.valueOf(location.getLatitude()) != null) ? String.valueOf(location.getLatitude()) : String.valueOf(latitude));
				client.addParameter("original_lon", (String.valueOf(location.getLongitude()) != null) ? String.valueOf(location.getLongitude()) : String.valueOf(longitude) );
				client.addParameter("original_accuracy", String.valueOf(location.getAccuracy()));
			}
			if (requestData.getPathToImage() != null) {
				client.addParameter("has_image", "1");
				client.addParameter("image", requestData.getPathToImage());
			}
			client.addParameter("bundle_id", app.getPackageName());
			if ((app.getApiKey() != null) && (!app.getApiKey().equals(""))) {
				client.addParameter("api_key", app.getApiKey());
			}
			client.addParameter("is_survey", "0");
			String locale = getResources().getConfiguration().locale.getLanguage();
			client.addParameter("locale", locale);
			
			if (requestData != null
					 && requestData.getCustomFields() != null) {
				ArrayList<CustomFieldVO> custFields = requestData.getCustomFields().getCustFields();
				if (custFields != null && !custFields.isEmpty()) {
					for (CustomFieldVO field : custFields) {
						// Checkbox values are sent as stored, even when empty, unlike the last
						// branch, which skips null or empty values.
						if (field.getType().contentEquals("checkbox")) {
							extraParams.put("custom_field_"+field.getId(), field.getValue());
						} else if (field.getType().contentEquals("singleselect") || field.getType().contentEquals("multiselect")) {
							// Select fields take their value from the draft's custom field map
							// rather than from the field itself.
							if (requestData.getCustomFieldsMap() != null) {
								String valueMultiSelect = requestData.getCustomFieldsMap().get("custom_field_" + field.getId());
								// Drops the first and last character of the stored value, so
								// "[12]" becomes "12".
								valueMultiSelect = valueMultiSelect.substring(1, valueMultiSelect.length()-1);
								extraParams.put("custom_field_" + field.getId(), valueMultiSelect);
							}
						} else if (field.getValue() != null && !field.getValue().equals("")){
							extraParams.put("custom_field_" + field.getId(), field.getValue());
						}
					}
				}
			}
			// extraParams is an instance field, cleared at the start of each intent, so only this
			// draft's custom fields are sent. HashMap gives no fixed order.
			if (!extraParams.isEmpty()) {
				for (Map.Entry<String,String> entry : extraParams.entrySet()) {
					client.addParameter(entry.getKey(), entry.getValue());
				}
			}
			
			// The listener copies draftIndex now, so its later handling of the reply uses this
			// intent's index even after the service moves on.
			client.execute(new SubmitResponseListener(this, requestData));
		} else {
			Crashlytics.logException(new Exception("SubmitRequestServiceV3 failed - mRequestDraft is null"));
			// onHandleIntent runs on the worker thread, so the toast is posted to the main looper.
			Handler h = new Handler(context.getMainLooper());
			h.post(new ErrorToastRunnable(this));
		}
	}
}
