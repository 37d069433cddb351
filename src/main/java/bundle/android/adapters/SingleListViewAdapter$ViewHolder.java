/*
 * Keeps a row's one text view so getView skips repeated lookups.
 */
package bundle.android.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

class SingleListViewAdapter$ViewHolder {
  TextView text;

  SingleListViewAdapter$ViewHolder(View view) {
    ButterKnife.inject(this, view);
  }
}
