/*
 * Refreshes the notifications fragment when the notification service broadcasts that the user's
 * notifications have arrived. It closes the fragment's loading dialog once the model flags
 * notifications as loaded, then either binds a new list adapter or shows the empty-state text,
 * writing straight to the fragment's package-private fields.
 */
package bundle.android.views.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import bundle.android.adapters.NotificationsFragmentListViewAdapterV3;
import bundle.android.model.vo.Model;

class ResponseReceiver extends BroadcastReceiver {

    final FragmentNotificationsV3 fragment;

    ResponseReceiver(FragmentNotificationsV3 fragment){
        this.fragment = fragment;
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        String data = intent.getStringExtra(Model.EXTRA_INTENT_SERVICE);
        // Only the gotUserNotification code is acted on; any other value in the extra leaves the
        // views unchanged.
        if (data.contentEquals(Model.gotUserNotification)) {

            // check progress dialog
            if (Model.gotNotification) {
                if (fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.cancel();
                }
            }


            // get notifications 
            if (Model.notificationsArrayList.size() > 0 && !Model.notificationsArrayList.get(0).getNotification().isEmpty()) {
                // Only the first model entry's notification list is used: with at least one item
                // the list shows, otherwise the placeholder text shows instead.
                fragment.noNotificationText.setVisibility(View.GONE);
                fragment.listView.setVisibility(View.VISIBLE);
                fragment.layoutInflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new adapter replaces any earlier one, so the list reflects the model's list as
                // it is when this broadcast arrives.
                fragment.adapter= new NotificationsFragmentListViewAdapterV3(fragment.getActivity(),
                        Model.notificationsArrayList.get(0).getNotification());
                fragment.listView.setAdapter(fragment.adapter);
            }
            else  {
                fragment.noNotificationText.setVisibility(View.VISIBLE);
                fragment.listView.setVisibility(View.GONE);
            }


        }
    }

}
