/*
 * Logs the raw user_view reply and parses it on a new thread through ProfileParseRunnable, so JSON
 * work and Model updates run off the thread that delivers the response.
 */
package bundle.android.service;

import android.util.Log;

import com.android.volley.Response;

class ProfileResponseListener implements Response.Listener<String>
{
	final UserProfileServiceV3 parent;
 
	ProfileResponseListener(UserProfileServiceV3 service)
	{
		this.parent = service;
	}
 
	@Override
	public final void onResponse(String response)
	{
		Log.d("HttpClientGetVolley - getUserData() - Success", "response = "+ response);
		new Thread(new ProfileParseRunnable(this, response)).start();
	}
}
