/*
 * Shows a list of ImageDialogVO entries as rows with an optional image, a title and an optional
 * subtitle, and highlights selected entries in orange. getView reuses rows through a ViewHolder
 * kept in the view tag and rewrites each part for every non-null entry. The list is the caller's
 * instance, and the selection is read from each entry's flag and never changed here.
 */
package bundle.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bundle.android.model.vo.ImageDialogVO;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.util.List;

public class ImageListViewAdapter extends BaseAdapter {
    private final List<ImageDialogVO> images;
    private final Context context;
    private final LayoutInflater inflater;

    public ImageListViewAdapter(Context ctx, List<ImageDialogVO> imageDialogVOList) {
        context = ctx;
        images = imageDialogVOList;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int i) {
        return images.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The index doubles as the id.
        return i;
    }

    static class ViewHolder {
        ImageView listItemImage;

        TextView title;

        TextView subtitle;

        ViewHolder(View view) {
            // Fills the holder through the matching ViewInjector.
            ButterKnife.inject(this, view);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_image, viewGroup, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ImageDialogVO vo = images.get(i);
        if (vo != null) {

            // A resource id of 0 means no image, so the view is hidden rather than keeping the
            // recycled row's picture.
            if (vo.getImage() != 0) {
                holder.listItemImage.setImageResource(vo.getImage());
                holder.listItemImage.setVisibility(View.VISIBLE);
            } else {
                holder.listItemImage.setVisibility(View.GONE);
            }

            if (vo.getTitle() != null && !vo.getTitle().isEmpty()) {
                holder.title.setText(vo.getTitle());
            } else {
                // Cleared so a recycled row does not keep an old title.
                holder.title.setText("");
            }

            if (vo.getSubTitle() != null && !vo.getSubTitle().isEmpty()) {
                holder.subtitle.setText(vo.getSubTitle());
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // The row's selected state mirrors the entry. The background follows it and is reset
            // on each bind, so a recycled row does not keep a highlight it no longer has.
            view.setSelected(vo.getSelected());

            if (view.isSelected()) {
                view.setBackgroundColor(context.getResources().getColor(R.color.ORANGE));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

        }

        return view;
    }
}
