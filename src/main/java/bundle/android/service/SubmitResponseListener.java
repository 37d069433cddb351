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
 * Handles the submit reply. A null or empty reply (a failed call) is handled like a non-success
 * status. Any exception while handling a reply only prints a stack trace and leaves the draft
 * untouched.
 */
class SubmitResponseListener implements Response.Listener<String>
{
 
	final SubmitRequestServiceV3 parent;
 
	final RequestDraftVO requestVO;

	/** The draft this submit came from, taken when the submit is sent; -1 for none. */
	int draftIndex;
 
	SubmitResponseListener(SubmitRequestServiceV3 service, RequestDraftVO request)
	{
		this.parent = service;
		this.requestVO = request;
		this.draftIndex = service.draftIndex;
	}
 
	@Override
	public final void onResponse(String response)
	{
		Log.d("HttpClientPostVolley - postRequest() - Success",
				"response = " + response);
 
		try
		{
			// A null or empty reply gives no parser and takes the non-success branch.
			JSONParser jParser = ((response != null) && (!response.isEmpty())) ? new JSONParser(response) : null;
 
			// On success, the new request_id is broadcast and the draft this submit came from
			// is removed.
			if ((jParser != null) && jParser.getApiStatus().getType().equals("success"))
			{
				JSONObject object = jParser.getResponse();
				Intent postRequestIntent = new Intent();
				postRequestIntent.setAction(Model.EXTRA_INTENT_SERVICE);
				postRequestIntent.addCategory(Intent.CATEGORY_DEFAULT);
				postRequestIntent.putExtra(Model.EXTRA_INTENT_SERVICE,
						"submitrequestservice");
				postRequestIntent.putExtra("request_id",
						object.getString("request_id"));
				parent.sendBroadcast(postRequestIntent);
				if (draftIndex >=0) {
					ArrayList<RequestDraftVO> requests = parent.app.getRequestDrafts();
					// Removes by position, so draftIndex must still match the draft's position
					// in getRequestDrafts().
					requests.remove(draftIndex);
					parent.app.setRequestDrafts(requests);
				}

			}
			else
			{
				// On any non-success status or failed call the draft is saved, and the returned
				// index is written back to draftIndex.
				draftIndex =parent.app.saveRequestDraft(draftIndex, requestVO);
				Handler h = new Handler(parent.context.getMainLooper());
				Intent postRequestIntent = new Intent();
				postRequestIntent.setAction(Model.EXTRA_INTENT_SERVICE);
				postRequestIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
