/*
 * Describes one client space as a row mapped by ORMLite annotations, and also carries nested
 * CityDataC objects that ORMLite leaves out of the table.
 */
package bundle.android.model.vo.streaming;

import com.j256.ormlite.field.DatabaseField;

public class ClientSpace {

    /**
     * ORMLite generates this id on insert, so it need not be set before saving.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public int client_id;
    @DatabaseField
    public int space_id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String app_name;
    @DatabaseField
    public String state;
    @DatabaseField
    public String logo;
    @DatabaseField
    public String skyline;
    @DatabaseField
    public float latitude;
    @DatabaseField
    public float longitude;
    @DatabaseField
    public int submitted_requests;
    @DatabaseField
    public int completed_requests;
    @DatabaseField
    public String color;
    @DatabaseField
    public boolean allow_anonymous;
    @DatabaseField
    public boolean allow_citizen_closure;
    @DatabaseField
    public String about_text;
    @DatabaseField
    public String office_address;
    @DatabaseField
    public String office_phone;
    @DatabaseField
    public String office_state;
    @DatabaseField
    public String office_zipcode;
    @DatabaseField
    public String tagline;
    @DatabaseField
    public String terms_and_conditions;
    @DatabaseField
    public String website;
    @DatabaseField
    public String url_facebook;
    @DatabaseField
    public String url_twitter;
    /**
     * Stored as an int, unlike the boolean allow flags above.
     */
    @DatabaseField
    public int user_is_following;

    /**
     * Neither of these two fields has a DatabaseField annotation, so ORMLite does not store them
     * and they exist only in memory.
     */
    public CityDataC response;
    public CityDataC request_types;

}
