package bundle.android.views.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bundle.android.model.vo.Model;

import com.raltanex.plainview_tx.R;

/**
 * Shows the current level again when FragmentRequestV3Service reports a rebuilt tree. Other
 * broadcasts on the same action are ignored.
 */
class RequestTypeListActivityV3$ResponseReceiver extends BroadcastReceiver {
    final RequestTypeListActivityV3 activity;

    RequestTypeListActivityV3$ResponseReceiver(RequestTypeListActivityV3 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service puts the code as a CharSequence.
        CharSequence classId = intent.getCharSequenceExtra(Model.EXTRA_INTENT_SERVICE);
        if (classId != null && classId.toString().contentEquals(activity.getString(R.string.requestypeservice))) {
            activity.showLevel();
            // The service also reports a run that failed before building a tree.
            activity.emptyView.setText(R.string.noRequestTypes);
        }
    }
}
