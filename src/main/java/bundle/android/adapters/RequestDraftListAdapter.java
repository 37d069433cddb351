/*
 * Shows saved request drafts in a list, one row per element of the given list with the position as
 * item id. getView reuses a recycled row's holder from its tag, or inflates a row and stores a new
 * holder. It then sets the title, builds a single address line from the draft's address parts, and
 * hides the address or description view when that part is empty.
 */
package bundle.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bundle.android.model.vo.RequestDraftVO;

import com.raltanex.plainview_tx.R;

import java.util.List;

public class RequestDraftListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<RequestDraftVO> drafts;

    public RequestDraftListAdapter(Context context, List<RequestDraftVO> reqDrafts) {
        this.drafts = reqDrafts;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return drafts.size();
    }

    public Object getItem(int position) {
        return drafts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RequestDraftListAdapter$ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.draft_cell, parent, false);
            holder = new RequestDraftListAdapter$ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RequestDraftListAdapter$ViewHolder) convertView.getTag();
        }


        RequestDraftVO draft = drafts.get(position);
        // A null draft leaves the reused row's views as they were last set.
        if (draft != null) {

            // Falls back to the request type's name when the draft has no title. If neither is
            // set, the title is empty.
            if (draft.getTitle() != null && !draft.getTitle().isEmpty())
                holder.title.setText(draft.getTitle());
            else if (draft.getRequestType() != null && draft.getRequestType().getName() != null && !draft.getRequestType().getName().isEmpty())
                holder.title.setText(draft.getRequestType().getName());
            else
                holder.title.setText("");


            // City, state and zip are appended only when the street address is set. Address "1 Elm
            // St", city "Springfield", state "IL" and zip "62701" give "1 Elm St, Springfield, IL
            // 62701", with the zip joined by a space rather than a comma.
            if (draft.getAddress() != null && !draft.getAddress().isEmpty()) {
                holder.address.setText(draft.getAddress());

                // Each step reads back the text just set, so the parts accumulate in order.
                if (draft.getCity() != null && !draft.getCity().isEmpty())
                    holder.address.setText(holder.address.getText() + ", " + draft.getCity());

                if (draft.getState() != null && !draft.getState().isEmpty())
                    holder.address.setText(holder.address.getText() + ", " + draft.getState());

                if (draft.getZipcode() != null && !draft.getZipcode().isEmpty())
                    holder.address.setText(holder.address.getText() + " " + draft.getZipcode());

                holder.address.setVisibility(View.VISIBLE);
            } else {
                // Visibility is set on both branches because a recycled row may arrive with either
                // state.
                holder.address.setVisibility(View.GONE);
            }

            if (draft.getDescription() != null && !draft.getDescription().isEmpty()) {
                holder.description.setText(draft.getDescription());
                holder.description.setVisibility(View.VISIBLE);
            } else {
                // Only visibility changes here; the hidden view keeps its old text.
                holder.description.setVisibility(View.GONE);
            }


        }
        return convertView;
    }

}
