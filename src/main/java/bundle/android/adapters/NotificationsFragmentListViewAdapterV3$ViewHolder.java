/*
 * Keeps the icon, title and time views of one notification row, bound once by ButterKnife so
 * getView can reuse them.
 */
package bundle.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

class NotificationsFragmentListViewAdapterV3$ViewHolder
{
    ImageView typeIcon;

    TextView title;

    TextView time;

    NotificationsFragmentListViewAdapterV3$ViewHolder(View view)
    {
        ButterKnife.inject(this, view);
    }
}
