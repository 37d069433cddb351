/*
 * Fills the title, address and description text views of a draft row holder by looking up each
 * required view by resource id in the source; reset sets all three back to null.
 */
package bundle.android.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class RequestDraftListAdapter$ViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, RequestDraftListAdapter$ViewHolder holder, Object source)
    {
        holder.title = ((TextView)finder.findRequiredView(source, R.id.requestTitle, "field 'mRequestTitle'"));
        holder.address = ((TextView)finder.findRequiredView(source, R.id.requestAddress, "field 'mRequestAddress'"));
        holder.description = ((TextView)finder.findRequiredView(source, R.id.requestDescription, "field 'mRequestDescription'"));
    }

    public static void reset(RequestDraftListAdapter$ViewHolder holder)
    {
        holder.title = null;
        holder.address = null;
        holder.description = null;
    }
}
