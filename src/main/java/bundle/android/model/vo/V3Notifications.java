/*
 * Holds one notification as ten final fields fixed by the constructor; only the title, type id,
 * creation date and route URL can be read back, and nothing is checked, so any string may be null.
 */
package bundle.android.model.vo;

/**
 * One notification of the user, as user_sync_notifications sends it.
 */
public class V3Notifications {

    private final int id;
    private final String title;
    private final String message;
    private final boolean is_read;
    /**
     * Kept as a string, unlike is_read, exactly as passed in.
     */
    private final String archived;
    private final int type_id;
    private final String type_name;
    private final String date_created;
    private final String date_read;
    private final String route_url;

    //region CONSTRUCTORS
    public V3Notifications(int id, String title, String message, boolean is_read, String archived, int type_id,
                           String type_name, String date_created, String date_read, String route_url) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.is_read = is_read;
        this.archived = archived;
        this.type_id = type_id;
        this.type_name = type_name;
        this.date_created = date_created;
        this.date_read = date_read;
        this.route_url = route_url;
    }
    //endregion

    //region GETTERS
    public String getTitle() { return title; }
    public int getType_Id() { return type_id; }
    public String getDate_created() { return date_created; }
    /**
     * Returned as passed; no URL is parsed or checked here.
     */
    public String getRoute_url() { return route_url; }
    //endregion
}
