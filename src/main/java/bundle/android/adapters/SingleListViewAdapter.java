/*
 * Shows a list of strings as rows and highlights the one row whose position was fixed at
 * construction. getView recycles rows through a holder kept in each view's tag and writes the
 * string. It then gives the text the ORANGE color resource as background at the selected position,
 * and a transparent background everywhere else.
 */
package bundle.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raltanex.plainview_tx.R;

import java.util.List;

public class SingleListViewAdapter extends BaseAdapter {
 
    private final Context context;
    private final LayoutInflater inflater;
    private final List<String> items;
    /**
     * Fixed for the adapter's lifetime; a value outside 0 to count minus one, such as -1,
     * highlights no row.
     */
    private final int selectedPosition;

    public SingleListViewAdapter(Context context, List<String> items, int selected) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedPosition = selected;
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
        return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SingleListViewAdapter$ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.request_type_item, viewGroup, false);
            holder = new SingleListViewAdapter$ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SingleListViewAdapter$ViewHolder) convertView.getTag();
        }

		String text = items.get(position);
		// A null or empty string leaves the text the recycled row last showed.
		if (text != null) {
			if (!text.isEmpty())
				holder.text.setText(text);
		}

		// Both branches set the background, since a recycled row may earlier have been the
		// highlighted one.
		if (position == selectedPosition) {
			holder.text.setBackgroundColor(context.getResources().getColor(R.color.ORANGE));
		} else {
			holder.text.setBackgroundColor(Color.TRANSPARENT);
		}
        return convertView;
    }
}
