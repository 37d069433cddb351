/*
 * Holds the navigation icon, title and description views of one request type row, injected by
 * ButterKnife on construction.
 */
package bundle.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

class RequestTypeListAdapterV3$ViewHolder
{
    ImageView navigationIcon;

    TextView title;

    TextView description;

    RequestTypeListAdapterV3$ViewHolder(View view)
    {
        ButterKnife.inject(this, view);
    }
}
