/*
 * Shows a short error toast, then a long note that the request was saved to drafts. Posted to the
 * main looper by SubmitResponseListener after a failed submit.
 */
package bundle.android.service;

import android.widget.Toast;

import com.raltanex.plainview_tx.R;

class SubmitFailureRunnable implements Runnable
{
 
	final SubmitResponseListener parent;
 
	SubmitFailureRunnable(SubmitResponseListener listener)
	{
		this.parent = listener;
	}
 
	@Override
	public void run()
	{
		Toast.makeText(this.parent.parent.context,
				this.parent.parent.context
						.getString(R.string.an_error_occured),
				Toast.LENGTH_SHORT).show();
		Toast.makeText(this.parent.parent.context,
				this.parent.parent.context.getString(R.string.savedToDrafts),
				Toast.LENGTH_LONG).show();
	}
 
}
