package bundle.android.views.activities.fragments;

import android.widget.CompoundButton;

import bundle.android.model.vo.CustomFieldOptionsVO;

/**
 * Marks one option of a multiple select as chosen or not.
 */
class FragmentNewRequestCustomFields$3 implements CompoundButton.OnCheckedChangeListener {
    final CustomFieldOptionsVO option;

    FragmentNewRequestCustomFields$3(CustomFieldOptionsVO option) {
        this.option = option;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        option.setChecked(isChecked);
    }
}
