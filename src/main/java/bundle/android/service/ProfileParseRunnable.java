/*
 * Parses a profile reply, copies each present, non-null field into the shared Model user info and
 * into the profile service's profileFields map, then broadcasts that loading finished. Email and
 * push settings are decoded from nested objects. The broadcast and Model.gotProfile = true also
 * follow an empty reply or a JSON parse error, so receivers still hear back. UserProfileServiceV3
 * clears Model.gotProfile before it sends the request.
 */
package bundle.android.service;

import android.content.Intent;

import bundle.android.model.json.JSONParser;
import bundle.android.model.vo.Model;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileParseRunnable implements Runnable
{
 
	/**
	 * Reached through its own parent field to get the UserProfileServiceV3 whose profileFields map
	 * is filled and which sends the broadcast.
	 */
	final ProfileResponseListener parent;
 
	final String response;
 
	ProfileParseRunnable(ProfileResponseListener listener, String response)
	{
		this.parent = listener;
		this.response = response;
	}
 
	@Override
	public void run()
	{
		if ((response != null) && (!response.isEmpty()))
		{ 
			try
			{
				JSONParser jParser = new JSONParser(response);
				// Any status other than "success" leaves Model and profileFields unchanged, but
				// userProfileVisible is still set to 1 below.
				if (jParser.getApiStatus().getType().equals("success"))
				{
					JSONObject object = jParser.getResponse();
					
					// The service's map is written from this worker thread; entries are only added
					// or overwritten, so keys from an earlier reply stay when a later one omits
					// them.
					HashMap<String, String> profileFields = parent.parent.profileFields;
					// org.json returns the text "null" for a JSON null, so this check skips null
					// values as well as missing keys; each field below follows the same pattern.
					if (object.has("email") && 
							!object.getString("email").equals("null")) {
						Model.userInfo.setEmail(object.getString("email"));
						profileFields.put("email", object.getString("email"));
					}
					
					if (object.has("firstname") && 
							!object.getString("firstname").equals("null")) {
						Model.userInfo.setFirstName(object.getString("firstname"));
						profileFields.put("firstname", object.getString("firstname"));
					}
					if (object.has("lastname") && 
							!object.getString("lastname").equals("null")) {
						Model.userInfo.setLastName(object.getString("lastname"));
						profileFields.put("lastname", object.getString("lastname"));
					}
					if (object.has("home_address") && 
							!object.getString("home_address").equals("null")) {
						Model.userInfo.setHomeAddress(object.getString("home_address"));
						profileFields.put("home_address", object.getString("home_address"));
					}
					if (object.has("work_address") && 
							!object.getString("work_address").equals("null")) {
						Model.userInfo.setWorkAddress(object.getString("work_address"));
						profileFields.put("work_address", object.getString("work_address"));
					}
					if (object.has("phone") && 
							!object.getString("phone").equals("null")) {
						Model.userInfo.setPhone(object.getString("phone"));
						profileFields.put("phone", object.getString("phone"));
					}
					if (object.has("username") && 
							!object.getString("username").equals("null")) {
						Model.userInfo.setUserName(object.getString("username"));
						profileFields.put("username", object.getString("username"));
					}
					// The image goes only into Model, not into profileFields.
					if (object.has("image") &&
							!object.getString("image").equals("null")) {
						Model.userInfo.setImage(object.getString("image"));
					}
					
					if (object.has("emailSettings") &&
							!object.getString("emailSettings").equals("null")) {
						JSONObject emailSettings = object.getJSONObject("emailSettings");
						// Only the string "1" counts as enabled; "0", "true" or any other text
						// sets the flag false. A missing sub-key throws JSONException, and the
						// fields after it are skipped.
						if (emailSettings.getString("requests_all_changes").contentEquals("1")) {
							Model.userEmailSettings.setRequestsAllChanges(true);
						} else {
							Model.userEmailSettings.setRequestsAllChanges(false);
						}
						if (emailSettings.getString("requests_only_completed").contentEquals("1")) {
							Model.userEmailSettings.setRequestsOnlyCompleted(true);
						} else {
							Model.userEmailSettings.setRequestsOnlyCompleted(false);
						}
						if (emailSettings.getString("requests_comments").contentEquals("1")) {
							Model.userEmailSettings.setRequestsComments(true);
						}
						else {
							Model.userEmailSettings.setRequestsComments(false);
						}
					}
					
					if (object.has("pushSettings") &&
							!object.getString("pushSettings").equals("null")) {
						JSONObject pushSettings = object.getJSONObject("pushSettings");
						if (pushSettings.getString("requests_all_changes").contentEquals("1")) {
							Model.userPushSettings.setRequestsAllChanges(true);
						} else {
							Model.userPushSettings.setRequestsAllChanges(false);
						}
						if (pushSettings.getString("requests_only_completed").contentEquals("1")) {
							Model.userPushSettings.setRequestsOnlyCompleted(true);
						} else {
							Model.userPushSettings.setRequestsOnlyCompleted(false);
						}
						if (pushSettings.getString("requests_comments").contentEquals("1")) {
							Model.userPushSettings.setRequestsComments(true);
						}
						else {
							Model.userPushSettings.setRequestsComments(false);
						}
					}
					
					// In a success reply updates_sent always gets an entry, defaulting to "status"
					// when it is absent or null.
					if (object.has("updates_sent") && !object.getString("updates_sent").equals("null")) {
						profileFields.put("updates_sent", object.getString("updates_sent"));
					} else {
						profileFields.put("updates_sent", "status");
					}

					if (object.has("email_on_comment") && object.get("email_on_comment") != null) {
						profileFields.put("email_on_comment", object.getString("email_on_comment"));
					}

				}
 
			}
			catch (JSONException e)
			{
				// After a parse error the fields already copied stay set, and the visibility flag
				// and broadcast below still happen.
				e.printStackTrace();
			}
			
			// Any non-empty reply marks the profile visible, even when its status was not success
			// or parsing failed.
			Model.userProfileVisible = 1;
 
		}
		else {
			Model.userProfileVisible = 0;
		}
		
		Intent profileIntent = new Intent();
		profileIntent.setAction(Model.EXTRA_INTENT_PROFILE_SERVICE);
		profileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries Model.gotUserProfile, not userProfileVisible.
		profileIntent
				.putExtra(Model.EXTRA_INTENT_PROFILE_SERVICE, Model.gotUserProfile);
		// Set before the broadcast so receivers that check Model.gotProfile see true.
		Model.gotProfile = true;
		parent.parent.sendBroadcast(profileIntent);
	
}
}
