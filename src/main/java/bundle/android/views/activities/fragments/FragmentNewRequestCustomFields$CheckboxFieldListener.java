/*
 * Change listener that the fragment attaches to each checkbox custom field, writing the box's
 * state into that field's value.
 */
package bundle.android.views.activities.fragments;

import android.widget.CompoundButton;

import bundle.android.model.vo.CustomFieldVO;

/**
 * Stores a checkbox field as "1" when checked and "0" when not.
 */
class FragmentNewRequestCustomFields$CheckboxFieldListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The field whose value is overwritten on every toggle.
     */
    final CustomFieldVO field;

    FragmentNewRequestCustomFields$CheckboxFieldListener(CustomFieldVO field) {
        this.field = field;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        field.setValue(isChecked ? "1" : "0");
    }
}
