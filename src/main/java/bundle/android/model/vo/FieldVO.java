/*
 * Describes one field of a widget, read from JSON with the server's id in field_id and stored in
 * an ORMLite table under its own generated id.
 */
package bundle.android.model.vo;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One name/value field of a widget (for example "category_id" or "Display Nav").
 */
public class FieldVO implements Serializable {

    @DatabaseField(generatedId = true)
    private transient int id;
    @SerializedName(value = "id")
    @DatabaseField
    private int field_id;
    /**
     * Defaults to "" when the JSON has no name.
     */
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String value;

    //region CONSTRUCTORS
    public FieldVO(){}
    //endregion

    //region GETTERS AND SETTERS
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    //endregion
}
