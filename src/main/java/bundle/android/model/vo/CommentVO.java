/*
 * Holds one comment as four strings fixed at construction; the list adapter reads them through the
 * getters. Nothing is checked, so any of them may be null.
 */
package bundle.android.model.vo;

/**
 * One comment on a request, ready to show: author's thumbnail, name, formatted date and plain text.
 */
public class CommentVO {

    /**
     * May also be empty or the text "null"; the adapter hides the thumbnail then.
     */
    private final String imageThumbnail;
    private final String username;
    private final String date;
    private final String text;

    //region CONSTRUCTORS
    public CommentVO(String imageThumbnail, String username, String date, String text) {
        this.imageThumbnail = imageThumbnail;
        this.username = username;
        this.date = date;
        this.text = text;
    }
    //endregion

    //region GETTERS
    public String getImageThumbnail() { return imageThumbnail; }
    public String getUsername() { return username; }
    public String getDate() { return date; }
    public String getText() { return text; }
    //endregion
}
