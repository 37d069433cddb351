/*
 * Draws the navigation drawer list from NavDrawerItem entries. Each row gets the item's icon and
 * title, colored according to its counterVisible flag and shown or hidden according to its
 * showNotify flag. Rows are recycled through a ViewHolder kept in the view tag. The item list is
 * the caller's instance, and the colors are read from the application object on each bind.
 */
package bundle.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bundle.android.PublicStuffApplication;
import bundle.android.model.drawer.NavDrawerItem;
import bundle.android.utils.Utils;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.util.List;

public class NavDrawerListAdapter extends BaseAdapter {
    private final List<NavDrawerItem> items;
    private final Context context;
    private final PublicStuffApplication application;
    private final LayoutInflater inflater;

    public NavDrawerListAdapter(Context ctx, List<NavDrawerItem> itemList) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        // The cast requires the app's own Application subclass; any other application class throws
        // ClassCastException here.
        application = (PublicStuffApplication) ctx.getApplicationContext();
        items = itemList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    static class ViewHolder {
        LinearLayout itemLayout;

        ImageView icon;

        TextView title;


        ViewHolder(View view) {
            // Fills the holder through the matching ViewInjector.
            ButterKnife.inject(this, view);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        NavDrawerItem navDrawerItem = items.get(position);
        if (navDrawerItem != null) {

            // The icon resource is set before tinting, so tintDrawable acts on this item's
            // drawable rather than the one left from the recycled row.
            holder.icon.setImageResource(navDrawerItem.icon);

            holder.title.setText(navDrawerItem.title);

            // When counterVisible is true, the icon and title take the primary color; otherwise
            // both use the dialog_text color resource.
            if(navDrawerItem.counterVisible) {
                Utils.tintDrawable(holder.icon.getDrawable(), application.getPrimaryColor());
                holder.title.setTextColor(Color.parseColor(application.getPrimaryColor()));
            } else {
                Utils.tintDrawable(holder.icon.getDrawable(), context.getString(R.color.dialog_text));
                holder.title.setTextColor(context.getResources().getColor(R.color.dialog_text));
            }

            // When showNotify is true, the whole item layout is hidden. Both branches set
            // visibility because a recycled row keeps its last setting.
            if(navDrawerItem.showNotify){
                holder.itemLayout.setVisibility(View.GONE);
            } else {
                holder.itemLayout.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

}
