package bundle.android.views.activities.fragments;

import android.content.BroadcastReceiver;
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

import bundle.android.adapters.RequestsListFragmentListViewAdapterV3;
import bundle.android.model.vo.Model;
import bundle.android.views.activity.base.RequestDetailsActivityV3;

import com.raltanex.plainview_tx.R;

/**
 * Fragment that shows Model.requestsList in a ListView, opens the detail screen for a tapped row,
 * and rebuilds its adapter when a matching broadcast arrives while it is resumed.
 */
public class FragmentProximityV3 extends Fragment
{
    /**
     * A new instance is created in each onResume and registered with the host activity; onPause
     * and onDestroy unregister it.
     */
    private ResponseReceiver  responseReceiver;
    private IntentFilter intentFilter;
    private String logTag = FragmentProximityV3.class.getName();


    // widget declaration
    ListView listView;
    // adapter declaration
    RequestsListFragmentListViewAdapterV3 adapter;

    public FragmentProximityV3() {}

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The layout is inflated with the container's context and no parent, so onCreateView needs
        // a non-null container.
        View view = View.inflate( container.getContext(), R.layout.v3requestlist, null );

        listView = (ListView) view.findViewById( R.id.requestsListView );
        // The ListView shows this child instead of rows whenever the adapter reports no items.
        listView.setEmptyView( view.findViewById( R.id.requestsListViewEmpty ) );

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The row position indexes Model.requestsList directly, so the click relies on the
                // adapter showing that list in the same order; tapping the third row sends the id
                // of element 2.
                bundle.putInt("request_id", Model.requestsList.get(position).getId());
                Intent intent = new Intent(getActivity(), RequestDetailsActivityV3.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The adapter is built over the shared static list, so other code that changes
        // Model.requestsList changes what is shown here.
        adapter = new RequestsListFragmentListViewAdapterV3( getActivity(), Model.requestsList );
        listView.setAdapter( adapter );

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter matches broadcasts whose action equals Model.EXTRA_INTENT_SERVICE; the
        // receiver also reads its extra under that same key.
        intentFilter = new IntentFilter(Model.EXTRA_INTENT_SERVICE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new ResponseReceiver();
        // Registering in onResume means list updates arrive only while the fragment is in the
        // foreground.
        getActivity().registerReceiver(responseReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        // Any exception from unregistering is only logged at debug level, so pausing goes on
        // without it.
        try {
            super.onPause();
            if(responseReceiver != null)
                getActivity().unregisterReceiver(responseReceiver);
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if( responseReceiver != null )
                getActivity().unregisterReceiver( responseReceiver );
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    private class ResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, final Intent intent) {

            // Posting through runOnUiThread keeps the adapter and ListView changes on the UI
            // thread; getActivity() must be non-null when the broadcast arrives.
            getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {

                    // The list is rebuilt for each broadcast whose extra equals
                    // Model.gotUserNearByRequest, an empty list too, which shows the empty view.
                    if( intent.getStringExtra( Model.EXTRA_INTENT_SERVICE ).contentEquals( Model.gotUserNearByRequest ) ) {
                        // A fresh adapter over the same list replaces the old one, so the ListView
                        // reads every row again.
                        adapter = new RequestsListFragmentListViewAdapterV3( getActivity(), Model.requestsList );
                        listView.setAdapter( adapter );
                        adapter.notifyDataSetChanged();
                    }
                }
            } );
        }
    }
}
