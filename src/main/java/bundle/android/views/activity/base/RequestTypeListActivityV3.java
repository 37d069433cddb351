package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bundle.android.adapters.RequestDraftListAdapter;
import bundle.android.adapters.RequestTypeListAdapterV3;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.service.FragmentRequestV3Service;

import com.raltanex.plainview_tx.R;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Request type chooser. FragmentRequestV3Service files the client's types and categories by
 * parent category into Model.relationMap (Model.localRelationMap for a client chosen on the map);
 * this screen shows one level of that tree, and a category row opens the level under it. Picking
 * a type, or a saved draft, goes on to NewRequestMapActivityV3.
 */
public class RequestTypeListActivityV3 extends AbstractMainActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = RequestTypeListActivityV3.class.getName();

    Bundle extras;
    /**
     * "requestconfirmation" when the type of an existing draft is being changed; handed on to the
     * map screen, which then returns to the confirmation screen.
     */
    String callerActivity;
    // the draft whose type is being changed, with its index, or null and -1 for a new request
    RequestDraftVO requestDraft;
    int requestDraftId = -1;
    /**
     * -1 means the app's own client. Another client id is set when the map screen returns one; the
     * list is then built from that client's types and the map opens at the returned position.
     */
    int localClientId = -1, spaceId = -1;
    double latitude = 0.0, longitude = 0.0;

    // parent category id of each level shown, the current level last; 0 is the top level
    final ArrayList<Integer> categoryPath = new ArrayList<Integer>();
    final ArrayList<String> categoryTitles = new ArrayList<String>();

    final ArrayList<RequestTypeVO> requestTypes = new ArrayList<RequestTypeVO>();
    ArrayList<RequestDraftVO> drafts = new ArrayList<RequestDraftVO>();
    RequestTypeListAdapterV3 requestTypeAdapter;

    ListView requestTypeList, draftList;
    TextView draftsTitle, emptyView;

    private RequestTypeListActivityV3$ResponseReceiver responseReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3requesttypelist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        callerActivity = extras.getString("callerActivity");
        requestDraftId = extras.getInt("requestDraft", -1);
        if (extras.containsKey("requestData")) {
            requestDraft = (RequestDraftVO) extras.getSerializable("requestData");
        }
        spaceId = extras.getInt("spaceId", -1);
        localClientId = extras.getInt("local_client_id", -1);

        // The list starts at the given category, or at the top level when there is none.
        int category = 0;
        String categoryExtra = extras.getString("category");
        if (categoryExtra != null && !categoryExtra.isEmpty() && !categoryExtra.contentEquals("null")) {
            try {
                category = Integer.parseInt(categoryExtra);
            } catch (NumberFormatException e) {
                Log.e(TAG, "category = " + categoryExtra);
            }
        }
        categoryPath.add(category);
        categoryTitles.add(getString(R.string.newRequest));

        draftsTitle = (TextView) findViewById(R.id.draftsTitle);
        draftList = (ListView) findViewById(R.id.draftList);
        draftList.setOnItemClickListener(this);
        requestTypeList = (ListView) findViewById(R.id.requestTypeList);
        emptyView = (TextView) findViewById(R.id.requestTypeEmpty);
        requestTypeList.setEmptyView(emptyView);
        requestTypeAdapter = new RequestTypeListAdapterV3(this, requestTypes);
        requestTypeList.setAdapter(requestTypeAdapter);
        requestTypeList.setOnItemClickListener(this);

        // A tree built earlier is shown at once; the service's broadcast then shows the new one.
        showLevel();
        loadRequestTypes();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Model.EXTRA_INTENT_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new RequestTypeListActivityV3$ResponseReceiver(this);
        registerReceiver(responseReceiver, filter);
        // A submit may have saved or removed a draft meanwhile.
        showDrafts();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Asks FragmentRequestV3Service to build the tree of the app's client, or of localClientId
     * when one was chosen on the map.
     */
    final void loadRequestTypes() {
        Intent intent = new Intent(this, FragmentRequestV3Service.class);
        if (localClientId >= 0) {
            intent.putExtra("local_client_id", localClientId);
        }
        startService(intent);
    }

    /**
     * Shows the entries filed under the current category and its title. Before any tree exists
     * the empty view says loading; afterwards it says that there are no types.
     */
    final void showLevel() {
        TreeMap<Integer, CopyOnWriteArrayList<RequestTypeVO>> relationMap = localClientId >= 0 ? Model.localRelationMap : Model.relationMap;
        int category = categoryPath.get(categoryPath.size() - 1);

        requestTypes.clear();
        if (relationMap != null && relationMap.containsKey(category)) {
            requestTypes.addAll(relationMap.get(category));
        }
        requestTypeAdapter.notifyDataSetChanged();
        emptyView.setText(relationMap == null ? R.string.loadingDialog : R.string.noRequestTypes);
        getSupportActionBar().setTitle(categoryTitles.get(categoryTitles.size() - 1));
        showDrafts();
    }

    /**
     * Saved drafts are offered only on the first level of a new request.
     */
    final void showDrafts() {
        drafts = callerActivity == null && categoryPath.size() == 1 ? app.getRequestDrafts() : new ArrayList<RequestDraftVO>();
        draftList.setAdapter(new RequestDraftListAdapter(this, drafts));
        int visibility = drafts.isEmpty() ? View.GONE : View.VISIBLE;
        draftsTitle.setVisibility(visibility);
        draftList.setVisibility(visibility);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.draftList) {
            openDraft(position);
        } else {
            RequestTypeVO requestType = requestTypes.get(position);
            if (requestType.getIsCategory()) {
                categoryPath.add(requestType.getCategoryChildId());
                categoryTitles.add(requestType.getName());
                showLevel();
            } else {
                openRequestMap(requestType);
            }
        }
    }

    /**
     * Starts the map screen for the chosen type. A new request gets a new draft; a draft being
     * changed keeps its place and index and only gets the new type.
     */
    final void openRequestMap(RequestTypeVO requestType) {
        RequestDraftVO draft = requestDraft != null ? requestDraft : new RequestDraftVO();
        draft.setRequestType(requestType);

        Bundle bundle = new Bundle();
        bundle.putSerializable("requestType", requestType);
        bundle.putSerializable("requestData", draft);
        bundle.putInt("requestDraft", requestDraftId);
        int category = categoryPath.get(categoryPath.size() - 1);
        if (category != 0) {
            bundle.putString("category", String.valueOf(category));
        }
        if (callerActivity != null) {
            bundle.putString("callerActivity", callerActivity);
        }
        if (localClientId >= 0) {
            bundle.putInt("local_client_id", localClientId);
            bundle.putInt("spaceId", spaceId);
        }
        if (latitude != 0.0 && longitude != 0.0) {
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
        } else if (requestDraft != null) {
            bundle.putDouble("latitude", requestDraft.getLatitude());
            bundle.putDouble("longitude", requestDraft.getLongitude());
        }

        Intent intent = new Intent(this, NewRequestMapActivityV3.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * Reopens a saved draft on the map screen at its own place, under its index.
     */
    final void openDraft(int position) {
        RequestDraftVO draft = drafts.get(position);
        if (draft == null || draft.getRequestType() == null) {
            Log.e(TAG, "draft without request type at " + position);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("requestType", draft.getRequestType());
        bundle.putSerializable("requestData", draft);
        bundle.putInt("requestDraft", position);
        bundle.putBoolean("startedFromDraft", true);
        bundle.putDouble("latitude", draft.getLatitude());
        bundle.putDouble("longitude", draft.getLongitude());

        Intent intent = new Intent(this, NewRequestMapActivityV3.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * The map screen answers RESULT_OK in two cases. With "clientId" the place belongs to another
     * client and the user chose to report there: the list is rebuilt for that client and the next
     * type opens the map at the returned place. Otherwise the address was verified and the
     * request goes on to the confirmation screen with the returned extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("clientId")) {
                localClientId = data.getIntExtra("clientId", -1);
                spaceId = data.getIntExtra("spaceId", -1);
                latitude = data.getDoubleExtra("latitude", 0.0);
                longitude = data.getDoubleExtra("longitude", 0.0);
                while (categoryPath.size() > 1) {
                    categoryPath.remove(categoryPath.size() - 1);
                    categoryTitles.remove(categoryTitles.size() - 1);
                }
                categoryPath.set(0, 0);
                Model.localRelationMap = null;
                showLevel();
                loadRequestTypes();
            } else {
                Intent intent = new Intent(this, RequestConfirmationV3.class);
                if (data.getExtras() != null) {
                    intent.putExtras(data.getExtras());
                }
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Back goes up one category level first, and leaves the screen from its first level.
     */
    @Override
    public void onBackPressed() {
        if (categoryPath.size() > 1) {
            categoryPath.remove(categoryPath.size() - 1);
            categoryTitles.remove(categoryTitles.size() - 1);
            showLevel();
        } else {
            super.onBackPressed();
        }
    }
}
