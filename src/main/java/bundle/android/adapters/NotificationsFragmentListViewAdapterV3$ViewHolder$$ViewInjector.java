/*
 * Binds and unbinds the three view fields of the notification row holder. inject looks up each
 * required view in the source by resource id, casts it, and assigns it to the holder; reset sets
 * all three fields back to null.
 */
package bundle.android.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

public class NotificationsFragmentListViewAdapterV3$ViewHolder$$ViewInjector
{
    /**
     * findRequiredView fails when an id is missing from the source, so a layout without one of
     * these views breaks at injection; the quoted text only names the target in that failure.
     */
    public static void inject(ButterKnife.Finder finder, NotificationsFragmentListViewAdapterV3$ViewHolder holder, Object source)
    {
        holder.typeIcon = ((ImageView)finder.findRequiredView(source, R.id.notificationTypeIcon, "field 'mNotificationTypeIcon'"));
        holder.title = ((TextView)finder.findRequiredView(source, R.id.notificationTitle, "field 'mNotificationTitle'"));
        holder.time = ((TextView)finder.findRequiredView(source, R.id.notificationTime, "field 'mNotificationTime'"));
    }

    public static void reset(NotificationsFragmentListViewAdapterV3$ViewHolder holder)
    {
        holder.typeIcon = null;
        holder.title = null;
        holder.time = null;
    }
}
