/*
 * Change listener for one checkbox of a multiple select field, one instance per option, updating
 * that option's flag as the user toggles it.
 */
package bundle.android.views.activities.fragments;

import android.widget.CompoundButton;

import bundle.android.model.vo.CustomFieldOptionsVO;

/**
 * Marks one option of a multiple select as chosen or not.
 */
class FragmentNewRequestCustomFields$MultiSelectOptionListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The same object as in the field's option list, so the change shows there.
     */
    final CustomFieldOptionsVO option;

    FragmentNewRequestCustomFields$MultiSelectOptionListener(CustomFieldOptionsVO option) {
        this.option = option;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        option.setChecked(isChecked);
    }
}
