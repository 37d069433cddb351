package bundle.android.model.drawer;

/**
 * Item of the navigation drawer, with an icon.
 */
public class NavDrawerItem {

    public int icon;
    public String title;
    public boolean counterVisible; // draw a counter or not
    public boolean showNotify; // draw notification flags

    /**
     * Only icon, title and showNotify come from the caller; counterVisible always starts false.
     */
    public NavDrawerItem(int icon, String title, boolean showNotify) {
        this.icon = icon;
        this.title = title;
        this.counterVisible = false; // by default, no counter
        this.showNotify = showNotify;
    }

}
