/*
 * Handles the string reply of the city lookup. It first closes the progress dialog, then parses
 * the body with JSONParser. A success status leads to the first city's client id, which either
 * opens a yes/no prompt handled by SwitchClient and KeepClient, or saves the draft and moves on to
 * confirmation. A non-success status or an empty body opens a retry dialog instead. The activity's
 * spaceId, clientId, localClientId and requestDraftId fields are written here and read later by
 * the prompt handlers and the confirmation screen.
 */
package bundle.android.views.activity.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import bundle.android.model.json.JSONParser;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the cities_list reply. The first city's client id decides between asking the user to
 * switch clients and saving the draft before going to the confirmation screen. Nothing is done
 * once the activity is finishing.
 */
class NewRequestMapActivityV3$CitiesListener implements Response.Listener<String> {
    /**
     * The map activity. Its fields are both read and written by this listener and by the dialogs
     * it opens.
     */
    final NewRequestMapActivityV3 activity;
    /**
     * May be null. Every dismissal is guarded by a null check and an isShowing check.
     */
    final CustomProgressDialog progressDialog;

    NewRequestMapActivityV3$CitiesListener(NewRequestMapActivityV3 activity, CustomProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void onResponse(final String response) {
        Log.d("HttpClientGetVolley - getCityData() - Success", "response = " + response);
        // Once the activity is finishing, no dialog is shown and no field is written, and the
        // progress dialog is not touched.
        if (!activity.isFinishing()){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty body skips parsing and goes straight to the retry dialog in the else
            // branch.
            if (response != null && !response.isEmpty()) {
                try {
                    final JSONParser jsonParser = new JSONParser(response);
                    if (jsonParser.getApiStatus().getType().equals("success")) {
                        // Only the first city is read. An empty list raises JSONException, which
                        // is printed and leaves the screen as it is.
                        final JSONObject jsonObject = jsonParser.getResponse().getJSONArray("cities").getJSONObject(0).getJSONObject("city");

                        // Without an "id", nothing further happens beyond closing the progress
                        // dialog.
                        if (jsonObject.has("id") && jsonObject.get("id") != null) {
                            // spaceId is written before client_id is read. If client_id is
                            // missing, a JSONException is thrown after spaceId has already
                            // changed.
                            activity.spaceId = jsonObject.getInt("id");
                            activity.clientId = jsonObject.getInt("client_id");
                            // With no client chosen (-1), the fixed id 1438 is the one that needs
                            // no prompt.
                            int defaultClientId = activity.localClientId >= 0 ? activity.localClientId : 1438;
                            // Example: with localClientId -1, a city whose client_id is 1438 goes
                            // straight to the draft path, and client_id 7 opens the prompt. With
                            // localClientId 5, only client_id 5 avoids the prompt.
                            if (activity.clientId != defaultClientId) {
                                // Set before asking, so "yes" returns this id and "no" resets it
                                // to -1.
                                activity.localClientId = activity.clientId;
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                                builder.setMessage(String.format(
                                                activity.getResources().getString(R.string.outOfDefaultLocationMessage),
                                                jsonObject.getString("name")
                                        )
                                );
                                // Back cannot dismiss the prompt, so it closes only through yes or
                                // no.
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        activity.getResources().getString(R.string.yes),
                                        new NewRequestMapActivityV3$CitiesListener$SwitchClient(this)
                                );
                                builder.setNegativeButton(activity.getResources().getString(R.string.no), new NewRequestMapActivityV3$CitiesListener$KeepClient(this));
                                builder.show();
                            } else {
                                activity.fillRequestDraft();
                                // The id returned by saveRequestDraft is kept and sent on to the
                                // confirmation screen, so a successful submit removes the draft.
                                activity.requestDraftId = activity.application.saveRequestDraft(activity.requestDraftId, activity.requestDraft);
                                // callerActivity is a static field of the activity. When it reads
                                // "requestconfirmation", openRequestConfirmation handles the next
                                // step. Otherwise a new RequestConfirmationV3 is started here and
                                // the map screen is not finished.
                                if (NewRequestMapActivityV3.callerActivity.contentEquals("requestconfirmation")) {
                                    activity.openRequestConfirmation();
                                } else {
                                    // Reset before leaving, so the next reply compares against
                                    // 1438 again.
                                    activity.localClientId = -1;

                                    Intent intent = new Intent(activity, RequestConfirmationV3.class);
                                    // category is copied into extras only when it is non-null,
                                    // non-empty and not the literal text "null".
                                    if (activity.category != null && !activity.category.isEmpty() && !activity.category.contentEquals("null")) {
                                        activity.extras.putString("category", activity.category);
                                    }

                                    intent.putExtra("spaceId", activity.spaceId);
                                    // extras go in after spaceId, so a spaceId key inside extras
                                    // would replace it. requestDraft is put last and always keeps
                                    // its own value.
                                    intent.putExtras(activity.extras);
                                    intent.putExtra("requestDraft", activity.requestDraftId);
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    } else {
                        // A reply that parses but reports a status other than "success" gets the
                        // no-connection dialog, whose buttons are handled by RetryOnError.
                        final CustomAlertDialog alertDialog = new CustomAlertDialog(activity, activity.getResources().getString(R.string.dialogNoConnection), activity.getResources().getString(R.string.dialogRetry), activity.getResources().getString(R.string.cancel));
                        alertDialog.setButtonListener(new NewRequestMapActivityV3$CitiesListener$RetryOnError(this, alertDialog));

                        alertDialog.show();
                    }
                } catch (JSONException e1) {
                    // Parse failures end here with a printed stack trace. No dialog is shown and
                    // no navigation happens.
                    e1.printStackTrace();
                } finally {
                    // Runs on every exit from the try, including a JSONException, so the progress
                    // dialog is closed on all parsed-reply paths.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final CustomAlertDialog alertDialog = new CustomAlertDialog(activity, activity.getResources().getString(R.string.dialogNoConnection), activity.getResources().getString(R.string.dialogRetry), activity.getResources().getString(R.string.cancel));
                // An empty or null body uses RetryOnEmptyReply, not RetryOnError.
                alertDialog.setButtonListener(new NewRequestMapActivityV3$CitiesListener$RetryOnEmptyReply(this, alertDialog));
                alertDialog.show();
            }
        }
    }
}
