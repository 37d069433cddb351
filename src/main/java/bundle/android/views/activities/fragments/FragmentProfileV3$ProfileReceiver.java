/*
 * Fills in the profile fragment after a broadcast reports that the user profile has loaded: it
 * puts new adapters on the three request lists, sets the name and avatar, and cancels the loading
 * dialog. The work is posted to the activity's UI thread, and the fragment's own spinner listener
 * is called again so the visible list matches the current filter.
 */
package bundle.android.views.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import bundle.android.adapters.RequestsListFragmentListViewAdapterV3;
import bundle.android.model.vo.Model;
import bundle.android.utils.volley.VolleySingleton;

/**
 * Fills the profile fragment's views once the request service or the profile service reports that
 * the user profile has loaded.
 */
class ProfileReceiver extends BroadcastReceiver {
    final FragmentProfileV3 fragment;

    ProfileReceiver(FragmentProfileV3 fragment){
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {


        // The body is posted to the activity's UI thread; the intent parameter is final so the
        // runnable can read it.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The code is read from the extra whose key equals the broadcast's action, which
                // lets one receiver serve both the profile and the request actions; only
                // gotUserProfile is acted on.
                String code = intent.getStringExtra(intent.getAction());

                if (code.contentEquals(Model.gotUserProfile)) {

                    // show LinearLayout
                    fragment.profileLayout.setVisibility(View.VISIBLE);



                    // init adapter
                    fragment.submissionsAdapter = new RequestsListFragmentListViewAdapterV3(fragment.getActivity(),
                            Model.userRequestsList);
                    // The submissions list's visibility is set here; once the three adapters are
                    // replaced, the spinner's selection sets which list or blank text shows.
                    if (Model.userRequestsList.isEmpty()) {
                        fragment.submissionsListView.setVisibility(View.GONE);
                        fragment.blankSubmittedText.setVisibility(View.VISIBLE);
                    } else {
                        fragment.submissionsListView.setVisibility(View.VISIBLE);
                        fragment.blankSubmittedText.setVisibility(View.GONE);
                    }
                    fragment.submissionsListView.setAdapter(fragment.submissionsAdapter);
                    fragment.submissionsAdapter.notifyDataSetChanged();


                    // Comment list
                    fragment.commentedAdapter = new RequestsListFragmentListViewAdapterV3(fragment.getActivity(),
                            Model.commentedRequestsList);
                    fragment.commentedListView.setAdapter(fragment.commentedAdapter);
                    fragment.commentedAdapter.notifyDataSetChanged();


                    // Support list
                    fragment.supportedAdapter = new RequestsListFragmentListViewAdapterV3(fragment.getActivity(),
                            Model.followedRequestsList);
                    fragment.supportedListView.setAdapter(fragment.supportedAdapter);
                    fragment.supportedAdapter.notifyDataSetChanged();
                    // Calling the fragment's selection listener by hand with the spinner's current
                    // position reapplies the show and hide rules for all three lists and their
                    // blank texts against the new data; a null row view and id 0 are passed
                    // because the listener reads only the position.
                    fragment.filterSpinner.getOnItemSelectedListener().onItemSelected(fragment.filterSpinner, null,
                            fragment.filterSpinner.getSelectedItemPosition(), 0);



                    // set users' info
                    if(Model.userInfo.getUserName() != null && !Model.userInfo.getUserName().contentEquals("")){
                        fragment.usernameView.setText(Model.userInfo.getUserName());
                        fragment.usernameView.setVisibility(View.VISIBLE);
                    }

                    // An empty image URL hides the avatar; a non-empty one is fetched through the
                    // shared Volley image loader.
                    if (!Model.userInfo.getImage().isEmpty()) {
                        fragment.avatarView.setImageUrl(Model.userInfo.getImage(),
                                VolleySingleton.getInstance(fragment.getActivity()).imageLoader);
                        fragment.avatarView.setVisibility(View.VISIBLE);
                    } else {
                        fragment.avatarView.setVisibility(View.GONE);
                    }



                    // dismiss progress dialog
                    if (fragment.progressDialog.isShowing()) {
                        // The dialog is cancelled only after every view above has been updated.
                        fragment.progressDialog.cancel();
                    }
                }

            }
        });


    }
}
