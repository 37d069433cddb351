/*
 * Lists request types, one row per element of the given list, with the position as item id.
 * getView inflates a row only when no recycled view is given, keeping its holder in the tag. It
 * then shows the type's name, shows the description only when set, and shows the navigation icon
 * only for types flagged as categories.
 */
package bundle.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bundle.android.model.vo.RequestTypeVO;

import com.raltanex.plainview_tx.R;

import java.util.List;

public class RequestTypeListAdapterV3 extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<RequestTypeVO> requestTypes;

    public RequestTypeListAdapterV3(Context context, List<RequestTypeVO> reqTypes) {
        this.requestTypes = reqTypes;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return requestTypes.size();
    }

    public Object getItem(int position) {
        return requestTypes.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RequestTypeListAdapterV3$ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v3_request_type_cell, parent, false);
            holder = new RequestTypeListAdapterV3$ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RequestTypeListAdapterV3$ViewHolder) convertView.getTag();
        }

        RequestTypeVO reqType = requestTypes.get(position);

        // A null element leaves the reused row's views as they were last set.
        if (reqType != null) {

            // With no name, the title is empty.
            if (reqType.getName() != null && !reqType.getName().isEmpty())
                holder.title.setText(reqType.getName());
            else
                holder.title.setText("");

            // GONE removes the description from layout entirely, unlike INVISIBLE; the old text
            // stays in the hidden view.
            if (reqType.getDescription() != null && !reqType.getDescription().isEmpty()) {
                holder.description.setText(reqType.getDescription());
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }

            // Both branches set visibility, since a recycled row may come from either a category
            // or a non-category type.
            if (reqType.getIsCategory()) {
                holder.navigationIcon.setVisibility(View.VISIBLE);
            } else {
                holder.navigationIcon.setVisibility(View.GONE);
            }

        }

        return convertView;

    }

}
