/*
 * Handles "Yes" on the prompt that the chosen location belongs to another client. It sends the
 * location back to the activity that started this screen for a result, then closes the map screen.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Yes" on the other-client prompt fills the draft and returns to the caller with the client id,
 * space id, coordinates and extras. localClientId already holds the returned client id.
 */
class NewRequestMapActivityV3$CitiesListener$SwitchClient implements DialogInterface.OnClickListener {
    final NewRequestMapActivityV3$CitiesListener parentListener;

    NewRequestMapActivityV3$CitiesListener$SwitchClient(NewRequestMapActivityV3$CitiesListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // fillRequestDraft runs before the result intent is built and before the activity
        // finishes.
        parentListener.activity.fillRequestDraft();
        Intent intent = new Intent();
        intent.putExtra("clientId", parentListener.activity.localClientId);
        intent.putExtra("spaceId", parentListener.activity.spaceId);
        intent.putExtra("latitude",parentListener.activity.latitude);
        intent.putExtra("longitude", parentListener.activity.longitude);
        // extras are added after the four named values, so a key in extras with one of those names
        // replaces it.
        intent.putExtras(parentListener.activity.extras);
        // RESULT_OK with this intent reaches the activity that started this one for a result.
        // finish then closes the map screen.
        parentListener.activity.setResult(Activity.RESULT_OK, intent);
        parentListener.activity.finish();
    }
}
