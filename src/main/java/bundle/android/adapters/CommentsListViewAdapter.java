/*
 * Feeds a ListView the comments of one request, one v3comment_cell row each. getView inflates a
 * row only when no recycled view is offered, binds its views once through ViewHolder and
 * ButterKnife, and keeps the holder in the view's tag; later binds reuse it and fill the row from
 * the CommentVO at that position, loading the thumbnail through the shared Volley image loader.
 */
package bundle.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bundle.android.model.vo.CommentVO;
import bundle.android.utils.volley.VolleySingleton;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.raltanex.plainview_tx.R;

import java.util.ArrayList;

/**
 * Lists the comments of one request: the thumbnail, the author, the time and the text of each.
 */
public class CommentsListViewAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held as given, not copied; after changing it the owner must call notifyDataSetChanged.
     */
    private final ArrayList<CommentVO> comments;

    public CommentsListViewAdapter(Context context, ArrayList<CommentVO> comments) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows list order and shifts when comments are added or
        // removed.
        return position;
    }

    static class ViewHolder {
        NetworkImageView image;

        TextView username;

        TextView date;

        TextView text;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle: inflate one without attaching it,
        // since the ListView adds it, and store the holder in its tag for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v3comment_cell, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentVO comment = comments.get(position);
        if (comment != null) {
            holder.username.setText(comment.getUsername());
            holder.date.setText(comment.getDate());
            holder.text.setText(comment.getText());

            // Every field is set on each bind, so a recycled row keeps nothing of the comment
            // shown before. An empty or "null" URL hides the thumbnail.
            String imageUrl = comment.getImageThumbnail();
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {
                holder.image.setImageUrl(imageUrl, VolleySingleton.getInstance(context).imageLoader);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                // A null URL also drops the image a recycled row was showing or still loading.
                holder.image.setImageUrl(null, VolleySingleton.getInstance(context).imageLoader);
                holder.image.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
