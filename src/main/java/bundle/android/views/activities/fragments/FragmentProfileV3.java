/*
 * Shows the user's profile: avatar, name, and one of three request lists (submitted, commented,
 * supported) picked with a spinner, each row opening that request's details. onCreateView builds
 * the views from whatever the shared model already holds and shows a loading dialog if the profile
 * is not flagged as loaded. onResume registers a ProfileReceiver for the profile and request
 * service actions; when it reports the profile loaded it refills the views and cancels the dialog.
 * The spinner listener decides which list or blank text is visible and is reused by the receiver,
 * and onPause and onDestroy unregister the receiver.
 */
package bundle.android.views.activities.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import bundle.android.adapters.RequestsListFragmentListViewAdapterV3;
import bundle.android.model.vo.Model;
import bundle.android.utils.volley.VolleySingleton;
import bundle.android.views.activity.base.RequestDetailsActivityV3;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.toolbox.NetworkImageView;
import com.raltanex.plainview_tx.R;

public class FragmentProfileV3 extends Fragment {

    /**
     * Fields are package-private so ProfileReceiver, in the same package, can rebind adapters and
     * change visibility.
     */
    LinearLayout profileLayout;
    NetworkImageView avatarView;
    TextView usernameView;


    // list's components for submission
    ListView submissionsListView;
    RequestsListFragmentListViewAdapterV3 submissionsAdapter;
    TextView blankSubmittedText;

    // list's components for comment
    ListView commentedListView;
    RequestsListFragmentListViewAdapterV3 commentedAdapter;
    TextView blankCommentedText;

    // list's component for supported
    ListView supportedListView;
    RequestsListFragmentListViewAdapterV3 supportedAdapter;
    TextView blankSupportedText;

    // Filter components
    Spinner filterSpinner;
    /**
     * Labels for the three spinner positions; the selection listener maps position 0 to
     * submissions, 1 to commented and 2 to supported.
     */
    private String[] filterOptions;
    private ArrayAdapter<String> filterAdapter;

    CustomProgressDialog progressDialog;

    private ProfileReceiver profileReceiver;
    private IntentFilter profileFilter;
    private IntentFilter requestFilter;
    private String logTag = FragmentProfileV3.class.getName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so container must be non-null here because only its context
        // is used.
        View v = View.inflate(container.getContext(), R.layout.v3profile, null);

        // initialize progress dialog
        progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.loading_please_wait_msg));

        // hide the profile layout and show progress dialog until the profile is loaded
        profileLayout = (LinearLayout) v.findViewById(R.id.my_view_profile_linear_layout);
        // Until the profile is flagged as loaded the layout is INVISIBLE, keeping its space, and
        // ProfileReceiver makes it visible once the profile arrives.
        if (Model.gotProfile == false) {
            profileLayout.setVisibility(View.INVISIBLE);
            // show progress dialog
            progressDialog.show();
        }


        // set views
        avatarView = (NetworkImageView) v.findViewById(R.id.my_view_user_avatar);
        // Avatar and name are set from user info already in the model, so held data shows without
        // waiting for a broadcast; an empty image URL hides the avatar.
        if (!Model.userInfo.getImage().isEmpty()) {
            avatarView.setImageUrl(Model.userInfo.getImage(),
                    VolleySingleton.getInstance(getActivity()).imageLoader);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }

        // set username
        usernameView = (TextView) v.findViewById(R.id.my_view_username);
        // Visibility changes only when a non-empty name exists; otherwise the view keeps whatever
        // visibility the layout gives it.
        if(Model.userInfo.getUserName() != null && !Model.userInfo.getUserName().contentEquals("")) {
            usernameView.setText(Model.userInfo.getUserName());
            usernameView.setVisibility(View.VISIBLE);
        }

        // blank text submit
        blankSubmittedText = (TextView) v.findViewById(R.id.my_view_blank_submitted);

        // blank text comment
        blankCommentedText = (TextView) v.findViewById(R.id.my_view_blank_commented);

        // blank text supported
        blankSupportedText = (TextView) v.findViewById(R.id.my_view_blank_supported);

        // filter
        filterOptions = new String[3];
        filterOptions[0] = getResources().getString(R.string.submissions);
        filterOptions[1] = getResources().getString(R.string.commented);
        filterOptions[2] = getResources().getString(R.string.supported);
        filterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, filterOptions);
        // The closed spinner shows simple_list_item_1 rows while the opened drop-down uses the
        // standard spinner drop-down rows.
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner = (Spinner) v.findViewById(R.id.my_view_spinnerfilter);
        filterSpinner.setAdapter(filterAdapter);
        // The listener reads the list views and blank texts only when it runs, so it relies on
        // them being assigned further down in this method before its first call; ProfileReceiver
        // also calls it directly after new data arrives.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                // make submission list visible and comments, support list gone
                if (pos == 0) {

                    // For the chosen list, items make the list visible; an empty list shows its
                    // blank text only once the profile is flagged as loaded, so nothing shows
                    // while loading instead of an empty message. The other two lists and their
                    // texts are hidden.
                    if (Model.userRequestsList.isEmpty()) {
                        submissionsListView.setVisibility(View.GONE);
                        // if profile data wasn't loaded yet
                        if (!Model.gotProfile) {
                            blankSubmittedText.setVisibility(View.GONE);
                        } else {
                            blankSubmittedText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        submissionsListView.setVisibility(View.VISIBLE);
                        blankSubmittedText.setVisibility(View.GONE);
                    }

                    commentedListView.setVisibility(View.GONE);
                    blankCommentedText.setVisibility(View.GONE);

                    supportedListView.setVisibility(View.GONE);
                    blankSupportedText.setVisibility(View.GONE);

                    // make commented list visible and submission, support list gone
                } else if (pos == 1) {

                    // Same rule as position 0, applied to the commented list.
                    if (Model.commentedRequestsList.isEmpty()) {
                        commentedListView.setVisibility(View.GONE);
                        // if profile data wasn't loaded yet
                        if (!Model.gotProfile) {
                            blankCommentedText.setVisibility(View.GONE);
                        } else {
                            blankCommentedText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        commentedListView.setVisibility(View.VISIBLE);
                        blankCommentedText.setVisibility(View.GONE);
                    }

                    submissionsListView.setVisibility(View.GONE);
                    blankSubmittedText.setVisibility(View.GONE);

                    supportedListView.setVisibility(View.GONE);
                    blankSupportedText.setVisibility(View.GONE);

                    // make support list visible and submitted, commented list gone
                } else if (pos == 2) {

                    // Same rule again, applied to the followed list.
                    if (Model.followedRequestsList.isEmpty()) {
                        supportedListView.setVisibility(View.GONE);
                        // if profile data wasn't loaded yet
                        if (!Model.gotProfile) {
                            blankSupportedText.setVisibility(View.GONE);
                        } else {
                            blankSupportedText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        supportedListView.setVisibility(View.VISIBLE);
                        blankSupportedText.setVisibility(View.GONE);
                    }

                    submissionsListView.setVisibility(View.GONE);
                    blankSubmittedText.setVisibility(View.GONE);

                    commentedListView.setVisibility(View.GONE);
                    blankCommentedText.setVisibility(View.GONE);


                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Submission list
        submissionsListView = (ListView) v.findViewById(R.id.my_view_listsubmission);
        // The row position indexes straight into Model.userRequestsList, so the adapter must show
        // that same list in the same order; the id goes to the details screen under 'request_id'.
        submissionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Bundle bundle = new Bundle();
                bundle.putInt("request_id", Model.userRequestsList.get(pos).getId());
                Intent intent = new Intent(getActivity(), RequestDetailsActivityV3.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // This adapter wraps the model list held now; ProfileReceiver replaces it with one built
        // when the profile broadcast arrives.
        submissionsAdapter = new RequestsListFragmentListViewAdapterV3(getActivity(), Model.userRequestsList);
        submissionsListView.setAdapter(submissionsAdapter);

        // Comment list
        commentedListView = (ListView) v.findViewById(R.id.my_view_listcommented);
        commentedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Bundle bundle = new Bundle();
                bundle.putInt("request_id", Model.commentedRequestsList.get(pos).getId());
                Intent intent = new Intent(getActivity(), RequestDetailsActivityV3.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        commentedAdapter = new RequestsListFragmentListViewAdapterV3(getActivity(), Model.commentedRequestsList);
        commentedListView.setAdapter(commentedAdapter);

        // Support list
        supportedListView = (ListView) v.findViewById(R.id.my_view_listsupported);
        supportedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Bundle bundle = new Bundle();
                // Like the other two lists, the position indexes directly into the model list
                // behind this adapter.
                bundle.putInt("request_id", Model.followedRequestsList.get(pos).getId());
                Intent intent = new Intent(getActivity(), RequestDetailsActivityV3.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        supportedAdapter = new RequestsListFragmentListViewAdapterV3(getActivity(), Model.followedRequestsList);
        supportedListView.setAdapter(supportedAdapter);

        // show progress dialog only if we didn't retrieve data
        if (Model.gotProfile) {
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

        // A new receiver and filters are made on each resume, matching the unregister done in
        // onPause.
        profileFilter = new IntentFilter(Model.EXTRA_INTENT_PROFILE_SERVICE);
        profileFilter.addCategory(Intent.CATEGORY_DEFAULT);

        requestFilter = new IntentFilter(Model.EXTRA_INTENT_REQUEST_SERVICE);
        requestFilter.addCategory(Intent.CATEGORY_DEFAULT);
        profileReceiver = new ProfileReceiver(this);
        // The receiver listens for both actions, and ProfileReceiver reads the code from the
        // extra named like the action it came with.
        getActivity().registerReceiver(profileReceiver, requestFilter);
        getActivity().registerReceiver(profileReceiver, profileFilter);

        // hide view if no data 
        if (Model.gotProfile == false && avatarView != null) {
            avatarView.setVisibility(View.GONE);
        }
        if (Model.gotProfile == false && usernameView != null) {
            usernameView.setVisibility(View.INVISIBLE);
        }
        if (Model.gotProfile == false && submissionsListView != null) {
            submissionsListView.setVisibility(View.INVISIBLE);
        }
        if (Model.gotProfile == false && commentedListView != null) {
            commentedListView.setVisibility(View.INVISIBLE);
        }
        if (Model.gotProfile == false && supportedListView != null) {
            supportedListView.setVisibility(View.INVISIBLE);
        }


        // show progress dialog only if the profile is not loaded
        if (Model.gotProfile) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } else {
            progressDialog.show();
        }

    }


    @Override
    public void onPause() {

        // Exceptions from the lifecycle call or from unregistering are caught and only logged.
        try {

            super.onPause();

            //unregister our receiver
            if (profileReceiver != null) {
                getActivity().unregisterReceiver(profileReceiver);
            }
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {

        try {
            // Any exception from the lifecycle call, the dialog or unregistering is logged rather
            // than thrown.
            super.onDestroy();

            // a loading dialog still up goes with the screen
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            //unregister our receiver
            if (profileReceiver != null) {
                getActivity().unregisterReceiver(profileReceiver);
            }
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }


}
