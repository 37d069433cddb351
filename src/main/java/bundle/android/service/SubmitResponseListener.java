package bundle.android.service;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import bundle.android.model.json.JSONParser;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestDraftVO;

import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handles the submit reply. A null or empty reply, or any exception while handling it, only prints
 * a stack trace and leaves the draft untouched.
 */
class SubmitResponseListener implements Response.Listener<String>
{
 
	final SubmitRequestServiceV3 parent;
 
	final RequestDraftVO requestVO;
 
	SubmitResponseListener(SubmitRequestServiceV3 service, RequestDraftVO request)
	{
		this.parent = service;
		this.requestVO = request;
	}
 
	@Override
	public final void onResponse(String response)
	{
		Log.d("HttpClientPostVolley - postRequest() - Success",
				"response = " + response);
 
		if ((response != null) && (!response.isEmpty()))
		{
 
			try
			{
				JSONParser jParser = new JSONParser(response);
 
				// On success, the new request_id is broadcast and the draft this submit came from
				// is removed.
				if (jParser.getApiStatus().getType().equals("success"))
				{
					JSONObject object = jParser.getResponse();
					Intent postRequestIntent = new Intent();
					postRequestIntent.setAction(Model.EXTRA_INTENT_SERVICE);
					postRequestIntent.addCategory("android.intent.category.DEFAULT");
					postRequestIntent.putExtra(Model.EXTRA_INTENT_SERVICE,
							"submitrequestservice");
					postRequestIntent.putExtra("request_id",
							object.getString("request_id"));
					parent.sendBroadcast(postRequestIntent);
					if (parent.draftIndex >=0) {
						ArrayList<RequestDraftVO> requests = parent.app.getRequestDrafts();
						// Removes by position, so draftIndex must still match the draft's position
						// in getRequestDrafts().
						requests.remove(parent.draftIndex);
						parent.app.setRequestDrafts(requests);
					}

				}
				else if (!jParser.getApiStatus().getType()
						.equals("success"))
				{
					// On any non-success status the draft is saved, and the returned index is
					// written back to draftIndex.
					parent.draftIndex =parent.app.saveRequestDraft(parent.draftIndex, requestVO);
					Handler h = new Handler(parent.context.getMainLooper());
					Intent postRequestIntent = new Intent();
					postRequestIntent.setAction(Model.EXTRA_INTENT_SERVICE);
					postRequestIntent.addCategory("android.intent.category.DEFAULT");
					// Carries no extras, unlike the success broadcast.
					parent.sendBroadcast(postRequestIntent);
					h.post(new SubmitFailureRunnable(this));
				}
 
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
 
		}
	}
}
