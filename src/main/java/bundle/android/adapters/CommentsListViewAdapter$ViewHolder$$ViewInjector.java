/*
 * Binds the four views of a comment row to a ViewHolder: inject looks each id up in the source
 * view and casts it, failing when one is missing, and reset clears the same fields so the holder
 * stops referring to those views.
 */
package bundle.android.adapters;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

/**
 * ButterKnife.inject finds this class for CommentsListViewAdapter.ViewHolder by name and sets its
 * fields from the ids of the v3comment_cell row.
 */
public class CommentsListViewAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CommentsListViewAdapter.ViewHolder target, Object source) {
    // The string only names the field in the error raised for a missing view.
    target.image = (com.android.volley.toolbox.NetworkImageView) finder.findRequiredView(source, R.id.commentImageThumbnail, "field 'mCommentImageThumbnail'");
    target.username = (android.widget.TextView) finder.findRequiredView(source, R.id.commentUsername, "field 'mCommentUsername'");
    target.date = (android.widget.TextView) finder.findRequiredView(source, R.id.commentDate, "field 'mCommentDate'");
    target.text = (android.widget.TextView) finder.findRequiredView(source, R.id.commentText, "field 'mCommentText'");
  }

  public static void reset(CommentsListViewAdapter.ViewHolder target) {
    target.image = null;
    target.username = null;
    target.date = null;
    target.text = null;
  }
}
