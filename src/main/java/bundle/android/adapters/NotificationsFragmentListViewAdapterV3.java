/*
 * Feeds a list view with notification rows, one per element of the supplied list, using the list
 * position as both index and item id. getView inflates a row only when no recycled view is given
 * and keeps its view holder in the view's tag. It then picks the title text and icon from the
 * notification's type id: ids 1, 2 and 3 each choose a string resource and a drawable, and any
 * other id blanks both. Every shown row's title and icon are colored with the application's
 * primary color, and the creation time is shown when present.
 */
package bundle.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.V3Notifications;
import bundle.android.utils.Utils;

import com.raltanex.plainview_tx.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationsFragmentListViewAdapterV3 extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final PublicStuffApplication application;
    /**
     * The caller's list, read directly by getCount, getItem and getView; it must not be null.
     */
    private final List<V3Notifications> notifications;

    public NotificationsFragmentListViewAdapterV3(Context context, List<V3Notifications> notifications) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The application object must be a PublicStuffApplication or construction throws
        // ClassCastException; its primary color is read for every row drawn.
        this.application = (PublicStuffApplication) context.getApplicationContext();
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationsFragmentListViewAdapterV3$ViewHolder holder = null;
        // With no recycled row, inflate one and store its holder in the tag, so later reuse of
        // that view skips the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v3listview_notifications, parent, false);
            holder = new NotificationsFragmentListViewAdapterV3$ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NotificationsFragmentListViewAdapterV3$ViewHolder) convertView.getTag();
        }

        V3Notifications notification = this.notifications.get(position);


        // A null element leaves the row's views as they were last set.
        if (notification != null) {

            int type = notification.getType_Id();

            if (type == 1) {
                // Captures the run of non-space characters that starts the title when it is
                // followed by one space and the literal word commented; for a title "user42
                // commented on it", group 1 is "user42". A new Pattern is compiled for each row.
                Matcher m = Pattern.compile("^(\\S+)\\s\\Qcommented\\E.*").matcher(notification.getTitle());
                String value = "";
                boolean status = false;
                // m.group(1) throws IllegalStateException when find has failed; status is already
                // false and value still empty then, so the catch leads to the fallback title.
                try {
                    status = m.find();
                    value = m.group(1);
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }


                // With a match the title becomes the captured word, a space and the commentTitle
                // string, for example "user42 " followed by that text; otherwise the newComment
                // string is shown.
                if (status && value != null && !value.isEmpty()) {
                    holder.title.setText(value + " " + this.context.getResources().getString(R.string.commentTitle));
                } else {
                    holder.title.setText(context.getResources().getString(R.string.newComment));
                }

                holder.typeIcon.setImageResource(R.drawable.widget_comment);

            } else if (type == 2) {
                holder.title.setText(context.getResources().getString(R.string.statusChanged));
                holder.typeIcon.setImageResource(R.drawable.widget_request);
            } else if (type == 3) {
                holder.title.setText(context.getResources().getString(R.string.announcement));
                holder.typeIcon.setImageResource(R.drawable.widget_alert);
            } else {
                // Clearing both keeps a recycled row from showing the previous item's title and
                // icon; getDrawable then returns null for the tint call below.
                holder.title.setText("");
                holder.typeIcon.setImageDrawable(null);
            }

            // Runs for every notification; type ids outside 1 to 3 have no icon to tint. Color.parseColor
            // throws IllegalArgumentException if the theme color is not a parseable color string.
            Utils.tintDrawable(holder.typeIcon.getDrawable(), application.getPrimaryColor());
            holder.title.setTextColor(Color.parseColor(application.getPrimaryColor()));


            // The date must be non-null, non-empty and not the literal text null; any other
            // non-numeric value makes Long.parseLong throw NumberFormatException. A value of
            // "1500000000000" is parsed to that long and passed to Utils.formatTimestamp.
            if (notification.getDate_created() != null && !notification.getDate_created().isEmpty() && !notification.getDate_created().equalsIgnoreCase("null")) {
                long milsec = Long.parseLong(notification.getDate_created());
                holder.time.setText(Utils.formatTimestamp(milsec, this.context));
            } else {
                holder.time.setText("");
            }


        }

        return convertView;
    }

}
