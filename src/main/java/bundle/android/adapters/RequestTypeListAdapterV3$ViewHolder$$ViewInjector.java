/*
 * Binds the navigation icon, title and description views of a request type row holder, each
 * required to exist in the source under its resource id; reset sets all three fields to null.
 */
package bundle.android.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class RequestTypeListAdapterV3$ViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, RequestTypeListAdapterV3$ViewHolder holder, Object source)
    {
        holder.navigationIcon = ((ImageView)finder.findRequiredView(source, R.id.navi, "field 'mNavi'"));
        holder.title = ((TextView)finder.findRequiredView(source, R.id.requestTypeTitle, "field 'mRequestTypeTitle'"));
        holder.description = ((TextView)finder.findRequiredView(source, R.id.requestTypeDescription, "field 'mRequestTypeDescription'"));
    }

    public static void reset(RequestTypeListAdapterV3$ViewHolder holder)
    {
        holder.navigationIcon = null;
        holder.title = null;
        holder.description = null;
    }
}
