/*
 * Helper for one single select field: a single class both observes the field's option adapter and
 * handles taps on its option rows.
 */
package bundle.android.views.activities.fragments;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import bundle.android.adapters.CustomSingleOptionsAdapter;

import com.raltanex.plainview_tx.R;

/**
 * Single select rows: redraws them when the adapter's checked flags change, and passes a tap on
 * a row to its radio button, which picks that option.
 */
class FragmentNewRequestCustomFields$SingleSelectRowsListener extends DataSetObserver implements View.OnClickListener {
    final FragmentNewRequestCustomFields fragment;
    final CustomSingleOptionsAdapter adapter;
    final LinearLayout container;

    FragmentNewRequestCustomFields$SingleSelectRowsListener(FragmentNewRequestCustomFields fragment, CustomSingleOptionsAdapter adapter, LinearLayout container) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.container = container;
    }

    @Override
    public void onChanged() {
        // Redraws into the same container, so existing rows are updated in place rather than added
        // again.
        fragment.showOptions(adapter, container);
    }

    @Override
    public void onClick(View v) {
        // performClick runs the radio's own click handling, so a tap anywhere on the row has the
        // same effect as a tap on the radio.
        v.findViewById(R.id.customFieldRadio).performClick();
    }
}
