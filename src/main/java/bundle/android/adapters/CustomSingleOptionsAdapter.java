/*
 * Shows a list of CustomFieldOptionsVO entries as radio-button rows and keeps one of them checked.
 * getView recycles rows through a ViewHolder stored in the view tag and copies each option's name,
 * description and checked flag into it. It also attaches a click listener that clears every option
 * in the shared list, checks the tapped one and calls notifyDataSetChanged so all visible rows
 * redraw from the updated flags. The list given to the constructor is stored by reference, so the
 * caller sees the checked flags written here.
 */
package bundle.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import bundle.android.model.vo.CustomFieldOptionsVO;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.util.ArrayList;

public class CustomSingleOptionsAdapter extends BaseAdapter {
    final ArrayList<CustomFieldOptionsVO> options;

    private final LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public CustomSingleOptionsAdapter(Context ctx, ArrayList<CustomFieldOptionsVO> options) {
        this.options = options;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    /**
     * Typed accessor that getItem delegates to; positions outside 0..size-1 throw as ArrayList.get
     * does.
     */
    public final CustomFieldOptionsVO getItemAt(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means no row to recycle: inflate one and keep its holder in the tag so later
        // binds skip the view lookups.
        if(view == null) {
            view = inflater.inflate(R.layout.custom_singleselect_cell, parent, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        final CustomFieldOptionsVO vo = options.get(position);
        if(vo != null) {

            if(vo.getName() != null && !vo.getName().isEmpty()) {
                holder.title.setText(vo.getName());
            } else {
                // Cleared explicitly because a recycled row may still show the previous option's
                // name.
                holder.title.setText("");
            }

            if(vo.getDescription() != null && !vo.getDescription().isEmpty()){
                holder.description.setText(vo.getDescription());
                holder.description.setVisibility(View.VISIBLE);
            } else {
                // A null or empty description hides the text view; the other branch makes it
                // visible again, since a recycled row may arrive hidden.
                holder.description.setVisibility(View.GONE);
            }

            holder.radioButton.setChecked(vo.isChecked());



            // A new listener replaces the old one on every bind, so the captured vo always matches
            // the option this row now shows.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Example: options A (checked), B and C; tapping C sets A, B and C to false,
                    // then C to true, and the redraw shows only C checked.
                    for (CustomFieldOptionsVO option : options) {
                        option.setChecked(false);
                    }
                    vo.setChecked(true);
                    notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    static class ViewHolder {
        TextView title;

        RadioButton radioButton;

        TextView description;

        ViewHolder(View view) {
            // Fills the three fields through the matching ViewInjector.
            ButterKnife.inject(this, view);
        }
    }
}
