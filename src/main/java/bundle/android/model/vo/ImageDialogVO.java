/*
 * Holds what a list dialog shows for one row; the four-argument constructor sets every value, and
 * afterwards only the title can change.
 */
package bundle.android.model.vo;

/**
 * One row of a list dialog: an icon (0 for none), a title, an optional subtitle, and a selected flag.
 */
public class ImageDialogVO {

    /**
     * A drawable resource id; 0 means no icon, which is also what the no-argument constructor
     * leaves.
     */
    private int image;
    private String title;
    private String subTitle;
    private boolean selected;

    //region CONSTRUCTORS
    public ImageDialogVO(){}

    public ImageDialogVO(int image, String title, String subTitle, boolean selected) {
        this.image = image;
        this.title = title;
        this.subTitle = subTitle;
        this.selected = selected;
    }
    //endregion

    //region GETTERS AND SETTERS
    public int getImage() { return image; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubTitle() { return subTitle; }
    public boolean getSelected() { return selected; }
    //endregion
}
