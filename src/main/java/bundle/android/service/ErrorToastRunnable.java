/*
 * Shows a long toast with the generic error string from the submit service's context; the service
 * posts it to the main looper when an intent brings no draft data.
 */
package bundle.android.service;

import android.widget.Toast;

import com.raltanex.plainview_tx.R;

class ErrorToastRunnable implements Runnable
{
 
	final SubmitRequestServiceV3 parent;
 
	ErrorToastRunnable(SubmitRequestServiceV3 service)
	{
		parent = service;
	}
 
	@Override
	public void run()
	{
		Toast.makeText(this.parent.context, this.parent.context
				.getString(R.string.an_error_occured), Toast.LENGTH_LONG).show();
	}
 
}
