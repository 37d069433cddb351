/*
 * Builds the input rows for a request type's custom fields. onCreate reads the RequestTypeVO
 * argument and loads the fields and their options from the database into customFields.
 * onCreateView inflates the layout and binds the three containers, and onViewCreated sets
 * description and privacy visibility and adds one row per field. The listener classes keep the
 * value objects current as the user types or checks, so the input lives in customFields rather
 * than in the views and survives the view being rebuilt.
 */
package bundle.android.views.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bundle.android.adapters.CustomSingleOptionsAdapter;
import bundle.android.db.DatabaseHelper;
import bundle.android.model.vo.CustomFieldOptionsVO;
import bundle.android.model.vo.CustomFieldVO;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.views.activity.base.AbstractMainActivity;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description, privacy and custom fields of a new request on the Request confirmation screen.
 * Each input writes straight into its CustomFieldVO (the value, or the checked flags of the
 * options), which RequestConfirmationV3 validates and copies into the draft on submit.
 */
public class FragmentNewRequestCustomFields extends Fragment {

    private static final String TAG = FragmentNewRequestCustomFields.class.getName();

    /**
     * These fields are public so FragmentNewRequestCustomFields$$ViewInjector can assign them.
     * RequestConfirmationV3 finds the first two again by their tags, "descriptionView" and
     * "privacyView".
     */
    public LinearLayout descriptionView;

    public LinearLayout privacyView;

    public LinearLayout customFieldsLayout;

    /**
     * "custom_field_<id>" to value, cleared and filled by RequestConfirmationV3 on submit.
     */
    public HashMap<String, String> customFieldValues = new HashMap<String, String>();

    /**
     * The request type's custom fields in their order, holding what the user entered. Select
     * fields always have an option list, possibly empty.
     */
    public ArrayList<CustomFieldVO> customFields = new ArrayList<CustomFieldVO>();

    /**
     * Set from the "requestType" argument in onCreate; null leaves the fragment without fields.
     */
    public RequestTypeVO requestType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without the argument requestType stays null, nothing is loaded, and onViewCreated adds
        // no rows.
        if (bundle != null && bundle.containsKey("requestType")) {
            requestType = (RequestTypeVO) bundle.getSerializable("requestType");
        }
        if (requestType != null) {
            // Loaded once per fragment instance, before any view exists, so a rebuilt view reuses
            // the same objects and their entered values.
            loadCustomFields();
        } else {
            Log.e(TAG, "requestType == null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_request_custom_fields, container, false);

        // Binding must happen here, before onViewCreated uses the three containers.
        ButterKnife.inject(this, root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Same rules as RequestConfirmationV3 uses when it reads these views: a description unless
        // disable_description is "1", a public/private choice only when force_private is "0".
        if (requestType != null) {
            // For example, disable_description "0" or null shows the description, and
            // force_private "1" or null hides the privacy choice.
            descriptionView.setVisibility("1".equals(requestType.getDisableDescription()) ? View.GONE : View.VISIBLE);
            privacyView.setVisibility("0".equals(requestType.getForcePrivate()) ? View.VISIBLE : View.GONE);
        }

        for (CustomFieldVO field : customFields) {
            // The layout is freshly inflated each time, so rows are not duplicated when the view
            // is recreated.
            customFieldsLayout.addView(createFieldView(field));
        }
    }

    /**
     * Reads the request type's custom fields and their options from the database. City data is
     * stored again on every load, so the same field or option can have several rows; the first
     * row of each id is kept.
     */
    final void loadCustomFields() {
        // Cleared first, so a second call replaces the list.
        customFields.clear();
        try {
            // The hosting activity must be an AbstractMainActivity; the cast throws otherwise.
            DatabaseHelper databaseHelper = ((AbstractMainActivity) getActivity()).getDatabaseHelper();
            // Ascending "order" gives the display order; only the given request type's rows are
            // read.
            List<CustomFieldVO> rows = databaseHelper.getCustomFieldDao().queryBuilder()
                    .orderBy("order", true)
                    .where().eq("request_type_id", requestType.getId())
                    .query();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (CustomFieldVO field : rows) {
                // Example: rows with ids 5, 7, 5 keep the first 5 and 7; the later duplicate is
                // skipped and its options are never loaded.
                if (ids.contains(field.getId())) {
                    continue;
                }
                ids.add(field.getId());
                field.setOptions(loadOptions(databaseHelper, field));
                customFields.add(field);
            }
        } catch (SQLException e) {
            // On error the list keeps whatever was added before the failure, possibly nothing.
            Log.e(TAG, "Error reading the custom fields", e);
        }
    }

    /**
     * Options of a select field. A single select that is not required starts with the "no
     * selection" option checked, which RequestConfirmationV3 leaves out of the stored values.
     */
    private ArrayList<CustomFieldOptionsVO> loadOptions(DatabaseHelper databaseHelper, CustomFieldVO field) {
        ArrayList<CustomFieldOptionsVO> options = new ArrayList<CustomFieldOptionsVO>();
        // Non-select types get an empty list, never null.
        if (!"singleselect".equals(field.getType()) && !"multiselect".equals(field.getType())) {
            return options;
        }
        if ("singleselect".equals(field.getType()) && !field.getRequired()) {
            // This option is built in memory, not read from the database, and always comes first.
            CustomFieldOptionsVO noSelection = new CustomFieldOptionsVO();
            noSelection.setName(getString(R.string.noSelection));
            noSelection.setChecked(true);
            options.add(noSelection);
        }
        try {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // Options come in the order the DAO returns them; duplicates by id are skipped, as in
            // loadCustomFields.
            for (CustomFieldOptionsVO option : databaseHelper.getCustomFieldOptionsDao().queryForEq("custom_field_id", field.getId())) {
                if (ids.contains(option.getId())) {
                    continue;
                }
                ids.add(option.getId());
                options.add(option);
            }
        } catch (Exception e) {
            // SQLException, or IllegalArgumentException when the options table has no
            // custom_field_id column.
            Log.e(TAG, "Error reading the options of custom field " + field.getId(), e);
        }
        return options;
    }

    /**
     * One row per field: its name (with * when required), its description and an input for its
     * type. Checkbox values are "1" or "0"; every type other than checkbox and the two selects
     * gets a text input.
     */
    private View createFieldView(CustomFieldVO field) {
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.custom_field_row, customFieldsLayout, false);
        // The tag matches the "custom_field_<id>" keys of customFieldValues.
        row.setTag("custom_field_" + field.getId());

        TextView name = (TextView) row.findViewById(R.id.customFieldName);
        // For example, a required field named "Color" is shown as "Color *".
        name.setText(field.getRequired() ? field.getName() + " *" : field.getName());

        TextView description = (TextView) row.findViewById(R.id.customFieldDescription);
        // Without a description, the text view keeps the visibility the layout gives it.
        if (field.getDescription() != null && !field.getDescription().isEmpty()) {
            description.setText(field.getDescription());
            description.setVisibility(View.VISIBLE);
        }

        LinearLayout input = (LinearLayout) row.findViewById(R.id.customFieldInput);
        if ("checkbox".equals(field.getType())) {
            CheckBox checkBox = new CheckBox(getActivity());
            // Any value other than "1", null included, starts unchecked, and the next line stores
            // "0" so an untouched checkbox still has a value.
            checkBox.setChecked("1".equals(field.getValue()));
            field.setValue(checkBox.isChecked() ? "1" : "0");
            // The listener is attached after setChecked, so the initial state does not fire it.
            checkBox.setOnCheckedChangeListener(new FragmentNewRequestCustomFields$CheckboxFieldListener(field));
            input.addView(checkBox);
        } else if ("singleselect".equals(field.getType())) {
            CustomSingleOptionsAdapter adapter = new CustomSingleOptionsAdapter(getActivity(), field.getOptions());
            // The observer is registered before the first draw, so later changes to the checked
            // flags redraw the rows.
            adapter.registerDataSetObserver(new FragmentNewRequestCustomFields$SingleSelectRowsListener(this, adapter, input));
            showOptions(adapter, input);
        } else if ("multiselect".equals(field.getType())) {
            for (CustomFieldOptionsVO option : field.getOptions()) {
                CheckBox checkBox = new CheckBox(getActivity());
                checkBox.setText(option.getName());
                // Restores flags set before the view was rebuilt.
                checkBox.setChecked(option.isChecked());
                checkBox.setOnCheckedChangeListener(new FragmentNewRequestCustomFields$MultiSelectOptionListener(option));
                input.addView(checkBox);
            }
        } else {
            EditText editText = new EditText(getActivity());
            if (field.getValue() != null) {
                // setText runs before the watcher is added, so restoring the value does not write
                // it back.
                editText.setText(field.getValue());
            }
            editText.addTextChangedListener(new FragmentNewRequestCustomFields$TextFieldWatcher(field));
            input.addView(editText);
        }
        return row;
    }

    /**
     * Draws the adapter's option rows into the container, reusing the rows already there, so the
     * radio buttons follow the checked flags after each change. Tapping a row picks its option.
     */
    final void showOptions(CustomSingleOptionsAdapter adapter, LinearLayout container) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // The existing child at the same index is passed for reuse.
            View convertView = i < container.getChildCount() ? container.getChildAt(i) : null;
            View optionRow = adapter.getView(i, convertView, container);
            // Only a position without a row gets a new one, added with a click listener; rows
            // beyond the adapter's count are never removed.
            if (convertView == null) {
                optionRow.setOnClickListener(new FragmentNewRequestCustomFields$SingleSelectRowsListener(this, adapter, container));
                container.addView(optionRow);
            }
        }
    }
}
