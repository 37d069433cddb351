/*
 * Describes one option of a custom field, mapped both from JSON and to an ORMLite table, and
 * Serializable as a whole.
 */
package bundle.android.model.vo;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One option of a select custom field.
 */
public class CustomFieldOptionsVO implements Serializable {

    /**
     * A local row key generated by ORMLite; transient keeps it out of Java serialization and out
     * of Gson's JSON.
     */
    @DatabaseField(generatedId = true)
    private transient int id;
    /**
     * The server's option id, read from JSON "id" and returned by getId in place of the local row
     * key.
     */
    @SerializedName(value = "id")
    @DatabaseField
    private int option_id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    /** The custom field this option belongs to. */
    @DatabaseField
    private int custom_field_id;
    /** Chosen by the user while filling a request; not sent by the server. */
    private boolean checked;

    //region CONSTRUCTORS
    public CustomFieldOptionsVO(){}
    //endregion

    //region GETTERS AND SETTERS
    public int getId() { return option_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    //endregion
}
