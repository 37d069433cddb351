/*
 * Shows the user's notifications in a list and opens a matching screen when one is tapped.
 * onCreateView builds the list from model data already held and shows a loading dialog if the
 * model has not flagged notifications as loaded. onResume registers a ResponseReceiver and starts
 * the notification service, whose broadcast makes the receiver rebuild the list and cancel the
 * dialog; onPause and onDestroy unregister it. The model's first entry supplies the notification
 * list for both the adapter and the click handler, so a tapped position indexes straight into that
 * list.
 */
package bundle.android.views.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.adapters.NotificationsFragmentListViewAdapterV3;
import bundle.android.model.vo.Model;
import bundle.android.service.NotificationService;
import bundle.android.views.WebViewActivity;
import bundle.android.views.activity.base.RequestCommentsActivityV3;
import bundle.android.views.activity.base.RequestDetailsActivityV3;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.raltanex.plainview_tx.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class FragmentNotificationsV3 extends Fragment {

    /**
     * Package-private so ResponseReceiver, in the same package, can replace the adapter and toggle
     * these views after a broadcast.
     */
    NotificationsFragmentListViewAdapterV3 adapter;
    ListView listView;
    LayoutInflater layoutInflater;
    TextView noNotificationText;
    CustomProgressDialog progressDialog;

    private IntentFilter intentFilter;
    private ResponseReceiver responseReceiver;
    private String logTag = FragmentNotificationsV3.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so no layout params come from the container;
        // container must be non-null here because its context is used.
        View v = View.inflate(container.getContext(), R.layout.v3notifications, null);

        // init progress dialog
        progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.loading_please_wait_msg));

        // set views 
        noNotificationText = (TextView) v.findViewById(R.id.my_view_textnonotification);

        // init list view
        listView = (ListView) v.findViewById(R.id.widgetsListView);
        // Dividers are removed entirely, so rows sit flush against each other.
        listView.setDivider(null);
        listView.setDividerHeight(0);


        // Same test the receiver uses: the list shows only when the first model entry holds at
        // least one notification; otherwise only the placeholder text shows.
        if (Model.notificationsArrayList.size() > 0 && !Model.notificationsArrayList.get(0).getNotification().isEmpty()) {
            noNotificationText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapter = new NotificationsFragmentListViewAdapterV3(getActivity(),
                    Model.notificationsArrayList.get(0).getNotification());
            listView.setAdapter(adapter);
        } else {
            noNotificationText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // get notification type id 
                int notificationTypeId = Model.notificationsArrayList.get(0).getNotification().get(pos).getType_Id();

                // The route URL is split on '/', and StringTokenizer drops empty pieces, so
                // leading or doubled slashes add no tokens.
                StringTokenizer str = new StringTokenizer(Model.notificationsArrayList.get(0).getNotification().get(pos).getRoute_url(), "/");

                ArrayList<String> strings = new ArrayList<String>();
                while (str.hasMoreTokens()) {
                    strings.add(str.nextToken());
                }

                // extract entity id 
                int entity_id = 0;
                // The entity id is the last piece, taken only when there are at least five pieces
                // and the last is an optional minus sign followed by digits; for example
                // 'a/b/c/d/42' gives 42, while 'a/b/42' or 'a/b/c/d/x' leave it at 0.
                if (strings.size() >= 5) {
                    if (strings.get(strings.size() - 1).matches("-?\\d+")) { // check if integer
                        entity_id = Integer.parseInt(strings.get(strings.size() - 1));
                    }
                }
                // Type 1 opens the request details and then the comments screen on top of it, so
                // backing out of the comments lands on the details; type 2 opens only the details;
                // type 3 opens a web view; any other type does nothing.
                if (notificationTypeId == 1) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("request_id", entity_id);

                    Intent intent = new Intent(getActivity(), RequestDetailsActivityV3.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    intent = new Intent(getActivity(), RequestCommentsActivityV3.class);
                    intent.putExtras(bundle);
                    startActivity(intent);


                } else if (notificationTypeId == 2) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("request_id", entity_id);

                    Intent intent = new Intent(getActivity(), RequestDetailsActivityV3.class);
                    intent.putExtras(bundle);
                    startActivity(intent);


                } else if (notificationTypeId == 3) {


                    // For type 3 the whole route URL, with double quotes stripped, is the page to
                    // load, and the notification's title is passed along with it.
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", Model.notificationsArrayList.get(0).getNotification()
                            .get(pos).getRoute_url().replace("\"", ""));
                    intent.putExtra("title", Model.notificationsArrayList.get(0).getNotification()
                            .get(pos).getTitle());
                    startActivity(intent);


                }


            }
        });


        // show progress dialog
        if (Model.gotNotification) {
            // When notifications are already flagged as loaded no dialog is needed; otherwise it
            // stays up until ResponseReceiver cancels it.
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } else {
            progressDialog.show();
        }


        return v;
    }



    @Override
    public void onResume() {
        super.onResume();


        // A new filter and receiver are made on each resume; the receiver is registered before the
        // service starts, so a broadcast the service sends back finds it already listening.
        intentFilter = new IntentFilter(Model.EXTRA_INTENT_SERVICE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new ResponseReceiver(this);
        getActivity().registerReceiver(responseReceiver, intentFilter);


        // start notification service
        Intent intent = new Intent(getActivity(), NotificationService.class);
        // The service is started on every resume; its broadcast carrying the gotUserNotification
        // code is what ResponseReceiver acts on.
        getActivity().startService(intent);

    }


    @Override
    public void onPause() {

        // Exceptions from the lifecycle call or from unregistering are caught and only logged
        // rather than propagated.
        try {

            super.onPause();

            //unregister our receiver
            if (responseReceiver != null) {
                getActivity().unregisterReceiver(responseReceiver);
            }


        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {

        try {
            // As in onPause, any exception here is logged instead of thrown.
            super.onDestroy();

            // a loading dialog still up goes with the screen
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            //unregister our receiver
            if (responseReceiver != null) {
                getActivity().unregisterReceiver(responseReceiver);
            }


        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }


}
