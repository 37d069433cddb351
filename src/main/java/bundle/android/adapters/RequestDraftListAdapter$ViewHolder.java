/*
 * Holds the three text views of one draft row, bound by ButterKnife in the constructor for reuse.
 */
package bundle.android.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

class RequestDraftListAdapter$ViewHolder
{

     TextView title;

     TextView address;

     TextView description;

    RequestDraftListAdapter$ViewHolder(View view)
    {
        ButterKnife.inject(this, view);
    }
}
