/*
 * Shows the last step of a new request. It reads the draft and request type from the launching
 * intent, lays out the photo, summary and custom-field fragments, and on submit validates the
 * custom field values and stores them on the draft. With a valid address, the request is submitted
 * to the service at once; with no API key, registration runs first and the request is submitted
 * when registration returns OK. Service results come back as broadcasts to the receiver registered
 * in onResume, which reads the draft through buildRequestBundle and the public fields. Camera
 * dialog callbacks are passed on to the add-photo fragment.
 */
package bundle.android.views.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import bundle.android.model.vo.CustomFieldArrayVO;
import bundle.android.model.vo.CustomFieldOptionsVO;
import bundle.android.model.vo.CustomFieldVO;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.service.SubmitRequestServiceV3;
import bundle.android.utils.Utils;
import bundle.android.views.activities.fragments.FragmentNewRequestAddPhoto;
import bundle.android.views.activities.fragments.FragmentNewRequestCustomFields;
import bundle.android.views.activities.fragments.FragmentNewRequestCustomFields$RequiredFieldsAlertListener;
import bundle.android.views.activities.fragments.FragmentNewRequestSummary;
import bundle.android.views.dialogs.CameraDialog;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

import org.json.JSONArray;

public class RequestConfirmationV3 extends AbstractMainActivity implements CameraDialog.CameraDialogListener {
    /**
     * Stays -1 when the intent has no requestDraft extra; it is passed to the summary fragment and
     * into every request bundle.
     */
    private int requestDraftId = -1;
    private static final String TAG = RequestConfirmationV3.class.getName();
    /**
     * Created anew in each onResume and unregistered in onPause and onDestroy.
     */
    private RequestConfirmationV3$ResponseReceiver responseReceiver;
    /**
     * Set in submitRequest and dismissed by the response receiver, which reads it directly.
     */
    CustomProgressDialog mLoadingDialog;
    /**
     * Not assigned in this class; buildRequestBundle copies its current value into the sent draft
     * as the image path.
     */
    public String pathToImage;
    public RequestTypeVO requestType;
    public RequestDraftVO requestDraft;
    private String category;
    /**
     * Holds the anonymous-submission decision made before registration starts, so onActivityResult
     * can check it when registration returns.
     */
    private boolean allowAnonymous = true;
    private FragmentNewRequestCustomFields customFieldsFragment;
    private FragmentNewRequestAddPhoto addPhotoFragment;
    private FragmentNewRequestSummary summaryFragment;
	public FloatingActionButton addPhotoButton;
	public LinearLayout submitButtonLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.v3requestsummary);

        // Fills addPhotoButton and submitButtonLayout, which the listener calls below depend on.
        ButterKnife.inject(this);
        
        Bundle extras = getIntent().getExtras();

        // Each extra is optional; a missing one leaves its field at the default.
        if (extras.containsKey("requestDraft")) {
            requestDraftId = extras.getInt("requestDraft");
        }
        if (extras.containsKey("category")) {
            category = extras.getString("category");
        }
        if (extras.containsKey("requestType")) {
            requestType = (RequestTypeVO) extras
                    .getSerializable("requestType");
        }
        if (extras.containsKey("requestData")) {
            requestDraft = (RequestDraftVO) extras
                    .getSerializable("requestData");
        }

        // Without a draft nothing is built: no fragments and no click listeners, only a logged
        // error.
        if (requestDraft != null) {

            getSupportActionBar().setTitle(requestDraft.getRequestType().getName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            addPhotoFragment = new FragmentNewRequestAddPhoto();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentAddPhotoLayout, addPhotoFragment).commit();
            
            // Clicks from this button and from the submit layout both reach onClicked, which tells
            // them apart by view id.
            addPhotoButton.setOnClickListener(this);            
            
            summaryFragment = new FragmentNewRequestSummary();
            
            
            
            Bundle summaryFragmentBundle = new Bundle();
            summaryFragmentBundle.putInt("requestDraft", requestDraftId);
            summaryFragmentBundle.putString("category", category);
            summaryFragmentBundle.putSerializable("requestData", requestDraft);
            summaryFragment.setArguments(summaryFragmentBundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentSummaryLayout, summaryFragment).commit();

            
            customFieldsFragment = new FragmentNewRequestCustomFields();

            Bundle customFieldsFragmentBundle = new Bundle();
            // This fragment only gets the request type; onClicked later reads and fills its
            // customFields and customFieldValues.
            customFieldsFragmentBundle.putSerializable("requestType", requestType);
            customFieldsFragment.setArguments(customFieldsFragmentBundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentCustomFieldsLayout, customFieldsFragment).commit();
            
            submitButtonLayout.setOnClickListener(this);
            Utils.applyPrimaryColor(app, submitButtonLayout);
        } else {
            Log.e(TAG, "requestDraft == null");

        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    /**
     * On submit, every custom field is checked and all missing required fields are gathered into
     * one message. Only when none are missing are the description, privacy and field values copied
     * onto the draft, followed by the address and login checks.
     */
    @Override
    public void onClicked(View v) {
        switch (v.getId()) {
            case R.id.submitButtonLinearLayout:
                // A message for each missing required field is appended here, separated by a blank
                // line; an empty string after the loop means every required field passed.
                String errorMessage = "";

                // Cleared first so values from an earlier failed submit attempt do not stay in the
                // map.
                customFieldsFragment.customFieldValues.clear();

                ViewGroup viewGroup;

                for (CustomFieldVO field : customFieldsFragment.customFields) {
                    // A required select field passes when at least one option other than the
                    // "no selection" placeholder is checked. A null or empty option list counts as
                    // nothing selected.
                    if (field.getType().equals("multiselect") || field.getType().equals("singleselect")) {
                        if (field.getRequired()) {
                            boolean isSelected = false;

                            ArrayList<CustomFieldOptionsVO> options = field.getOptions();
                            if (options != null && !options.isEmpty()) {
                                for (CustomFieldOptionsVO option : options) {
                                    if (option.isChecked() &&
                                            !option.getName().equals(customFieldsFragment.getString(R.string.noSelection))) {
                                        isSelected = true;
                                        break;
                                    }
                                }

                            }

                            if (!isSelected) {
                                if (!errorMessage.isEmpty()) {
                                    errorMessage += "\n\n";
                                }
                                errorMessage += String.format(customFieldsFragment.getString(R.string.requiredField),
                                        field.getName());
                                // A failed required field gets no stored value, and the loop goes
                                // on to collect the other failures.
                                continue;
                            }
                        }
                        // The placeholder "no selection" option is left out, and a field without
                        // an option list stores [].
                        ArrayList<String> selections = new ArrayList<>();
                        for (CustomFieldOptionsVO option : field.getOptions() != null ? field.getOptions() : new ArrayList<CustomFieldOptionsVO>()) {
                            if (option.isChecked() &&
                                    !option.getName().equals(customFieldsFragment.getString(R.string.noSelection))) {
                                selections.add(option.getName());
                            }
                        }
                        // Selections are stored as a JSON array string under custom_field_ plus
                        // the field id. For example, checked options A and C out of A, B and C
                        // give ["A","C"].
                        JSONArray outputArray = new JSONArray(selections);
                        customFieldsFragment.customFieldValues.put("custom_field_" + field.getId(),
                                outputArray.toString());
                    } else {
                        if (field.getRequired()) {
                            // For a required non-select field, a null, empty or "0" value counts
                            // as not filled in.
                            if (field.getValue() == null || field.getValue().isEmpty() || field.getValue().equals("0")) {
                                if (!errorMessage.isEmpty()) {
                                    errorMessage += "\n\n";
                                }
                                errorMessage += String.format(customFieldsFragment.getString(R.string.requiredField),
                                        field.getName());
                                continue;
                            }
                        }
                        // Optional fields are stored even when their value is null or empty.
                        customFieldsFragment.customFieldValues.put("custom_field_" + field.getId(), field.getValue());
                    }
                }

                // Any error shows one alert and stops the submit, and nothing is copied onto the
                // draft.
                if (!errorMessage.isEmpty()) {
                    CustomAlertDialog errorDialog = new CustomAlertDialog(
                            customFieldsFragment.getActivity(),
                            customFieldsFragment.getString(R.string.errorRequest),
                            errorMessage,
                            customFieldsFragment.getString(R.string.OkButton),
                            null);
                    errorDialog.setButtonListener(new FragmentNewRequestCustomFields$RequiredFieldsAlertListener(customFieldsFragment, errorDialog));
                    errorDialog.show();
                } else {
                    // A scratch draft that only carries the description, privacy and custom fields
                    // until they are copied onto the activity's draft below.
                    RequestDraftVO model = new RequestDraftVO();
                    viewGroup = (ViewGroup) customFieldsFragment.getActivity().getWindow().getDecorView();

                    // The description and privacy views are found by tag anywhere in the window,
                    // not only inside the fragment.
                    if (!customFieldsFragment.requestType.getDisableDescription().equals("1")) {
                        View descriptionView = viewGroup.findViewWithTag("descriptionView");
                        EditText descriptionText = (EditText) descriptionView.findViewById(R.id.editSelect);
                        model.setDescription(descriptionText.getText().toString());
                    }

                    // The switch is read as a public choice, so checked means not private. When
                    // the request type's force-private value is anything but "0", the request is
                    // private and no switch is read.
                    if (customFieldsFragment.requestType.getForcePrivate().equals("0")) {
                        View privacyView = viewGroup.findViewWithTag("privacyView");
                        SwitchCompat switchCompat = (SwitchCompat) privacyView.findViewById(R.id.customFieldSwitch);
                        model.setPrivate(!switchCompat.isChecked());
                    } else {
                        model.setPrivate(true);
                    }

                    model.setCustomFieldsMap(customFieldsFragment.customFieldValues);
                    model.setCustomFields(new CustomFieldArrayVO(customFieldsFragment.customFields));


                    RequestConfirmationV3 activity = (RequestConfirmationV3) customFieldsFragment.getActivity();
                    activity.requestDraft.setDescription(model.getDescription());
                    activity.requestDraft.setPrivate(model.getPrivate());
                    activity.requestDraft.setCustomFieldsMap(model.getCustomFieldsMap());
                    activity.requestDraft.setCustomFields(model.getCustomFields());
                    // Title, client id and space id come from the request type passed in the
                    // intent, not from the draft's own type.
                    activity.requestDraft.setTitle(activity.requestType.getName());
                    activity.requestDraft.setClientId(activity.requestType.getClient_id());
                    activity.requestDraft.setSpaceId(activity.requestType.getSpace_id());

                // The draft goes on only when its type needs no address or the address is
                // non-empty; otherwise the user is asked for an address.
                if (requestDraft != null &&
                        !(requestDraft.getRequestType().isAddressRequired() &&
                                (requestDraft.getAddress() == null || requestDraft.getAddress().isEmpty()))) {
                    // An empty API key starts registration first, and the submit waits for its
                    // result.
                    if (app.getApiKey().isEmpty()) {
                        Intent intent = new Intent(this, RegistrationLauncherV3.class);

                        intent.putExtra("callerActivity", "requestconfirmation");

                        boolean appAllowAnonymous =  app.settings.getBoolean("ALLOW_ANONYMOUS", true);

                        // Worked cases for the override below, with the app setting true: a type
                        // value of 0 gives false, 1 gives true, and -1 keeps true.
                        int requestAllowAnonymous = requestType.getAllow_anonymous();

                        // the request type setting overrides the app-wide one unless it is -1
                        if (requestAllowAnonymous != -1) {
                            appAllowAnonymous = (requestAllowAnonymous == 1);
                        }

                        this.allowAnonymous = appAllowAnonymous;

                        intent.putExtra("allowAnonymous", this.allowAnonymous);

                        // Request code 3 is the one onActivityResult answers by submitting.
                        startActivityForResult(intent, 3);
                    } else {
                        submitRequest();
                    }
                } else {

                    Utils.showEnterAddressDialog(this);
                }
            }

                break;

            case R.id.fabAddPhoto:
                // The camera dialog's choices come back through the CameraDialogListener methods
                // at the end of this class.
                addPhotoFragment.showCameraDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Builds a fresh draft holding the current draft's fields plus pathToImage, so the service and
     * the next screen get the image path kept on the activity. requestDraft must not be null here.
     * The draft id goes in under requestDraft and the copy under requestData.
     */
    final Bundle buildRequestBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt("requestDraft", requestDraftId);

        RequestDraftVO newDraft = new RequestDraftVO();

        newDraft.setAddress(requestDraft.getAddress());
        newDraft.setTitle(requestDraft.getTitle());
        newDraft.setDescription(requestDraft.getDescription());
        newDraft.setZipcode(requestDraft.getZipcode());
        newDraft.setCity(requestDraft.getCity());
        newDraft.setClientId(requestDraft.getClientId());
        newDraft.setCustomFields(requestDraft.getCustomFields());
        newDraft.setCustomFieldsMap(requestDraft.getCustomFieldsMap());
        newDraft.setIs_survey(requestDraft.isIs_survey());
        newDraft.setLatitude(requestDraft.getLatitude());
        newDraft.setLongitude(requestDraft.getLongitude());
        newDraft.setLocationString(requestDraft.getLocationString());
        newDraft.setPrivate(requestDraft.getPrivate());
        newDraft.setSpaceId(requestDraft.getSpaceId());
        newDraft.setState(requestDraft.getState());
        newDraft.setTitleChanged(requestDraft.getTitleChanged());
        newDraft.setPathToImage(pathToImage);
        newDraft.setRequestType(requestDraft.getRequestType());

        bundle.putSerializable("requestData", newDraft);

        return bundle;
    }
    
    /**
     * Shows a progress dialog and starts the submit service with the built bundle; the service's
     * reply broadcast goes to the receiver, which closes the dialog and moves on.
     */
    private void submitRequest() {
        mLoadingDialog = new CustomProgressDialog(this,
                    getString(R.string.submitRequest));

        // The dialog is not shown for a finishing activity, whose window may already be going
        // away.
        if(!isFinishing())
        	mLoadingDialog.show();

        Bundle bundle = buildRequestBundle();
        Intent repeaterService = new Intent(this, SubmitRequestServiceV3.class);

        repeaterService.putExtras(bundle);
        startService(repeaterService);

    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The filter's action is the same constant that the receiver later reads as the extra
            // naming the sending service.
            IntentFilter filter = new IntentFilter(Model.EXTRA_INTENT_SERVICE);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A new receiver on each resume pairs with the unregister in onPause, so broadcasts
            // are only taken while the activity is resumed.
            responseReceiver = new RequestConfirmationV3$ResponseReceiver(this);
            registerReceiver(responseReceiver, filter);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (responseReceiver != null) {
                unregisterReceiver(responseReceiver);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (responseReceiver != null) {
                // After onPause has already unregistered the receiver, this call throws, and the
                // catch below logs it at debug level.
                unregisterReceiver(responseReceiver);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode ==  Activity.RESULT_OK) {

             switch (requestCode) {

            case 3:
                // Registration returned OK. The request is submitted if a key now exists or
                // anonymous requests were allowed when registration started; otherwise nothing is
                // sent and no message is shown.
                if (!app.getApiKey().isEmpty() || this.allowAnonymous == true) {
                    submitRequest();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * These four camera dialog callbacks go straight to the add-photo fragment, which does the
     * photo work; addPhotoFragment is only set when onCreate had a draft.
     */
    @Override
    public final void onRemovePhoto(final DialogFragment dialog) {
              this.addPhotoFragment.onRemovePhoto(dialog);
    }

    @Override
    public final void onTakePhoto(final DialogFragment dialog) {

        this.addPhotoFragment.onTakePhoto(dialog);

    }

    @Override
    public final void onChooseFromGallery(final DialogFragment dialog) {
        this.addPhotoFragment.onChooseFromGallery(dialog);

    }

    @Override
    public final void onCancel(final DialogFragment dialog) {
        this.addPhotoFragment.onCancel(dialog);

    }
}
