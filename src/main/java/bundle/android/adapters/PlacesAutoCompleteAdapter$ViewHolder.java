/*
 * Keeps the street and city views of one suggestion row, bound by ButterKnife when constructed.
 */
package bundle.android.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

class PlacesAutoCompleteAdapter$ViewHolder
{
    TextView street;

    TextView city;

    public PlacesAutoCompleteAdapter$ViewHolder(View view)
    {
        ButterKnife.inject(this, view);
    }
}
