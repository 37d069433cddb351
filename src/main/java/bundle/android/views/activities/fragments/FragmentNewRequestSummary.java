/*
 * Shows the chosen request type and address of a request draft and lets the user change either
 * one. onCreateView binds the two text fields and onViewCreated makes them clickable.
 * onActivityCreated runs after both and reads the draft, its id and an optional category from the
 * arguments to fill the fields. A click opens the request-type list or the map screen with the
 * draft, its id and a requestconfirmation caller tag.
 */
package bundle.android.views.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.views.activity.base.NewRequestMapActivityV3;
import bundle.android.views.activity.base.RequestTypeListActivityV3;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

/**
 * New request summary on Request confirmation screen
 */
public class FragmentNewRequestSummary extends Fragment implements View.OnClickListener {

    private static final String TAG = FragmentNewRequestSummary.class.getName();

    public EditText requestTypeText;

    public EditText addressText;

    private RequestDraftVO requestDraft;
    /**
     * Stays -1 when the arguments carry no draft id; it is passed on unchanged on click.
     */
    private int requestDraftId = -1;
    /**
     * Optional category forwarded on click. An empty string or the literal text "null" counts as
     * absent.
     */
    private String category;
    private PublicStuffApplication application;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        application = (PublicStuffApplication) getActivity().getApplication();

        final Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("requestDraft")) {
                requestDraftId = bundle.getInt("requestDraft");
            }
            if (bundle.containsKey("category")) {
                category = bundle.getString("category");
            }
            // The draft arrives as a Serializable under requestData, separate from the int id
            // under requestDraft.
            if (bundle.containsKey("requestData")) {
                requestDraft = (RequestDraftVO) bundle.getSerializable("requestData");

                // disable the address if the request type has it disabled
                if (requestDraft != null && requestDraft.getRequestType() != null
                        && requestDraft.getRequestType().getRequire_address() == 0 && requestDraft.getRequestType().getAddress_requirement().equals("DISABLED")) {
                    addressText.setEnabled(false);
                    requestDraft.setAddress(null);
                }

            }

            // Fields are filled only when the draft has a request type; a missing type name or
            // address leaves that field as the layout set it.
            if (requestDraft != null && requestDraft.getRequestType() != null) {
                if (requestDraft.getRequestType().getName() != null) {
                    requestTypeText.setText(requestDraft.getRequestType().getName());
                }
                if (requestDraft.getAddress() != null) {
                    addressText.setText(requestDraft.getAddress());
                }

            } else {
                Log.e(TAG, "requestDraft == null");
            }
        } else {
            Log.e(TAG, "bundle == null");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_request_summary, container, false);

        ButterKnife.inject(this ,root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestTypeText.setOnClickListener(this);
        addressText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        // Clicks do nothing until a draft with a request type has been loaded.
        if (requestDraft != null && requestDraft.getRequestType() != null) {
            intent = null;
            Bundle b = new Bundle();
            b.putSerializable("requestType", requestDraft.getRequestType());
            b.putSerializable("requestData", requestDraft);
            b.putInt("requestDraft", requestDraftId);
            // Every target gets the request type, the draft, its id and the requestconfirmation
            // caller tag.
            b.putString("callerActivity", "requestconfirmation");

            switch (v.getId()) {

                case R.id.requestTypeText:
                    // CLEAR_TOP brings back an existing type list from the back stack and drops
                    // the activities above it. spaceId and clientId are fixed values, and
                    // newRequest is sent as an empty string.
                    intent = new Intent(getActivity(), RequestTypeListActivityV3.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    b.putInt("spaceId", 27780);
                    b.putInt("clientId", 1438);
                    b.putString("newRequest", "");
                    break;

                case R.id.addressText:
                    intent = new Intent(getActivity(), NewRequestMapActivityV3.class);
                    // With SINGLE_TOP as well, a map activity already on top gets the intent
                    // instead of being recreated. The map starts from the draft's coordinates.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    b.putDouble("latitude", requestDraft.getLatitude());
                    b.putDouble("longitude", requestDraft.getLongitude());
                    break;


            }
            // intent stays null for any other view id, so nothing is started.
            if (intent != null) {

                // if categories exist
                if (category != null && !category.isEmpty() && !category.contentEquals("null")) {
                    b.putString("category", category);
                }

                intent.putExtras(b);
                startActivity(intent);
            }
        }

    }
}
