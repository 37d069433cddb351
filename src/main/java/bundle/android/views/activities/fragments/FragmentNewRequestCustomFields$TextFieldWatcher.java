/*
 * Text watcher that the fragment attaches to each text custom field input.
 */
package bundle.android.views.activities.fragments;

import android.text.Editable;
import android.text.TextWatcher;

import bundle.android.model.vo.CustomFieldVO;

/**
 * Keeps a text field's value equal to what is typed.
 */
class FragmentNewRequestCustomFields$TextFieldWatcher implements TextWatcher {
    final CustomFieldVO field;

    FragmentNewRequestCustomFields$TextFieldWatcher(CustomFieldVO field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit; clearing the input stores an empty string, not null.
        field.setValue(s.toString());
    }
}
