/*
 * Looks up the street and city text views of an autocomplete row by resource id and assigns them
 * to the holder; reset nulls both fields again. Each lookup is required, so a missing id fails at
 * injection.
 */
package bundle.android.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class PlacesAutoCompleteAdapter$ViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, PlacesAutoCompleteAdapter$ViewHolder holder, Object source)
    {
        holder.street = ((TextView)finder.findRequiredView(source, R.id.placesStreet, "field 'placesStreet'"));
        holder.city = ((TextView)finder.findRequiredView(source, R.id.placesCity, "field 'placesCity'"));
    }

    public static void reset(PlacesAutoCompleteAdapter$ViewHolder holder)
    {
        holder.street = null;
        holder.city = null;
    }
}
