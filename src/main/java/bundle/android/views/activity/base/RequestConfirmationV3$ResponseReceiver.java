/*
 * Handles the broadcasts that reach the confirmation activity, which registers this receiver in
 * onResume. For a submit-service result, it builds the request bundle from the activity and adds
 * the new request id, city, privacy flag and any type confirmation message. It then opens the next
 * screen and finishes the activity. After that, the activity's loading dialog is dismissed if it
 * is showing.
 */
package bundle.android.views.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bundle.android.model.vo.Model;

class RequestConfirmationV3$ResponseReceiver extends BroadcastReceiver {
    /**
     * The activity whose draft, application and loading dialog are read; the receiver keeps no
     * state of its own.
     */
    final RequestConfirmationV3 activity;

    RequestConfirmationV3$ResponseReceiver(
    RequestConfirmationV3 activity)
    {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(Model.EXTRA_INTENT_SERVICE)) {
          String classId = intent.getStringExtra(Model.EXTRA_INTENT_SERVICE);

          if (classId.contentEquals("submitrequestservice")) {
            // The request id arrives as a string extra and is parsed here; text that is not a
            // whole number makes parseInt throw before any screen opens.
            int requestId = Integer.parseInt(intent.getStringExtra("request_id"));
            // With no stored API key and a private draft, the user goes to the base fragment
            // activity. Otherwise the user goes to the request details screen, which is brought
            // forward with the activities above it cleared.
            if ((this.activity.app.getApiKey().contentEquals("")) && (this.activity.requestDraft.getPrivate())) {
              Bundle bundle = this.activity.buildRequestBundle();
              Intent mainIntent = new Intent(this.activity, BaseFragmentActivity.class);
              bundle.putInt("request_id", requestId);
              bundle.putString("city_name", this.activity.requestDraft.getCity());
              bundle.putBoolean("is_private", this.activity.requestDraft.getPrivate());
              if (this.activity.requestDraft.getRequestType().getConfirmation() != null)
                bundle.putString("request_type_message", this.activity.requestDraft.getRequestType().getConfirmation());
              mainIntent.putExtras(bundle);
              mainIntent.putExtra("callerActivity", "requestconfirmation");
              this.activity.startActivity(mainIntent);
              this.activity.finish();
            }
            else
            {
              Bundle bundle = this.activity.buildRequestBundle();
              Intent detailsIntent = new Intent(this.activity, RequestDetailsActivityV3.class);
              detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              bundle.putInt("request_id", requestId);
              bundle.putString("city_name", this.activity.requestDraft.getCity());
              bundle.putBoolean("is_private", this.activity.requestDraft.getPrivate());
              if (this.activity.requestDraft.getRequestType().getConfirmation() != null)
                bundle.putString("request_type_message", this.activity.requestDraft.getRequestType().getConfirmation());
              detailsIntent.putExtras(bundle);
              detailsIntent.putExtra("callerActivity", "requestconfirmation");
              this.activity.startActivity(detailsIntent);
              this.activity.finish();
            }
          }
        }
          // Reached for every broadcast that gets this far, not only submit results, so the dialog
          // started by submitRequest is closed either way.
          if ((this.activity.mLoadingDialog != null) && (this.activity.mLoadingDialog.isShowing()))
          this.activity.mLoadingDialog.dismiss();
    }
}
