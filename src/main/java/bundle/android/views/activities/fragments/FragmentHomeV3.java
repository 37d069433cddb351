/*
 * Shows the home dashboard as a parallax list. The fragment inflates its layout and binds the list
 * through ViewHolder. It then adds a header that scrolls with a parallax effect and fills the rows
 * from HomeFragmentListViewAdapterV3.
 */
package bundle.android.views.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bundle.android.adapters.HomeFragmentListViewAdapterV3;

import butterknife.ButterKnife;

import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.raltanex.plainview_tx.R;

/**
 * Dashboard of homepage
 */
public class FragmentHomeV3 extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.v3listviewfragment, container, false);
        // The holder binds the list view at construction, so listView can be used on the next
        // lines.
        final ViewHolder holder = new ViewHolder(mView);

        // parallax header above the widget list
        View header = inflater.inflate(R.layout.home_list_header, null, false);
        holder.listView.addParallaxedHeaderView(header);

        HomeFragmentListViewAdapterV3 adapter = new HomeFragmentListViewAdapterV3(getActivity());
        holder.listView.setAdapter(adapter);

        return mView;
    }



    /**
     * Holds the list view for onCreateView. ButterKnife.inject fills listView in the constructor,
     * so it is set as soon as the holder exists.
     */
    static class ViewHolder {
        ParallaxListView listView;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
