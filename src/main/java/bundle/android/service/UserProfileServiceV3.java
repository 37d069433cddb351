/*
 * Sends a "user_view" GET with the package name, the API key when one is set, a fixed space id and
 * the device language. Model.gotProfile is cleared first. ProfileResponseListener and
 * ProfileParseRunnable later fill profileFields and Model, set gotProfile back to true and
 * broadcast the result.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Intent;

import bundle.android.PublicStuffApplication;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.vo.Model;

import java.util.HashMap;

/**
 * 
 *        An {@link IntentService} subclass for handling asynchronous task
 *        requests in a service on a separate handler thread. 
 * 
 * IMPORTANT: This is for APIs V3
 * 
 */
public class UserProfileServiceV3 extends IntentService {
	
	PublicStuffApplication app;

	/**
	 * Written by ProfileParseRunnable on its own thread and never cleared here, so keys from an
	 * earlier reply remain.
	 */
	HashMap<String, String> profileFields = new HashMap<String, String>();

	public UserProfileServiceV3() {
		super("UserProfileServiceV3");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		app = (PublicStuffApplication)getApplicationContext();
		// Cleared before the request so that a true value later means this request's reply has
		// been handled.
		Model.gotProfile = false;
		
		HttpClientGetVolley client = new HttpClientGetVolley(app, new ApiRequestHelper("user_view"));

		client.addParameter("bundle_id",app.getPackageName());
		if ((app.getApiKey() != null) && (!app.getApiKey().equals(""))) {
			client.addParameter("api_key",app.getApiKey());
		}
		client.addParameter("space_id", "27780");
		String locale = getResources().getConfiguration().locale.getLanguage();
		client.addParameter("locale", locale);
		client.execute(new ProfileResponseListener(this));
}
}
