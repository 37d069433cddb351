/*
 * Holds one custom field of a request, as read from the server's JSON through the Gson
 * annotations, stored as a database row through the ORMLite annotations, and passed between
 * components as a Parcelable. The server's "id" lands in custom_field_id, and getId and setId work
 * on that field rather than on the database key. Parcelling writes a selector int followed by the
 * whole object as a Serializable; the CREATOR reads them back in the same order.
 */
package bundle.android.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import bundle.android.model.vo.streaming.CustomFieldOptions_Type;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ORM element for custom fields.
 */
public class CustomFieldVO implements Parcelable, Serializable {

    /**
     * Database key only: being transient, both Java serialization and Gson skip it, so it does not
     * survive a Parcel round trip.
     */
    @DatabaseField(generatedId = true)
    private transient int id; // primary key in the database
    // native server ID
    @SerializedName(value = "id")
    @DatabaseField
    private int custom_field_id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String type;
    /**
     * Filled from the JSON key "required"; it stays false when nothing sets it.
     */
    @SerializedName(value = "required")
    @DatabaseField
    private boolean isRequired = false;
    @SerializedName(value = "is_public")
    @DatabaseField
    public boolean isPublic = false;
    @DatabaseField
    private String value;
    @DatabaseField
    private int order;
    @DatabaseField
    private int request_type_id;
    /**
     * Options as parsed from the JSON "options" key; nothing in this class copies them into the
     * options list below.
     */
    @SerializedName(value = "options")
    public ArrayList<CustomFieldOptions_Type> optionsParse;

    /**
     * Transient, so a Parcel round trip, which goes through writeSerializable, brings this list
     * back as null.
     */
    private transient ArrayList<CustomFieldOptionsVO> options; // holds all options

    //region CONSTRUCTORS
    public CustomFieldVO(){}

    /**
     * setId stores the server id in custom_field_id, not in the database key.
     */
    public CustomFieldVO(int id, int order, String name, String type, boolean required, boolean isPublic, ArrayList<CustomFieldOptionsVO> options) {
        setId(id);
        setOrder(order);
        setName(name);
        setType(type);
        setRequired(required);
        setPublic(isPublic);
        setOptions(options);
    }

    /**
     * Same as the constructor above, except that order keeps its default of 0.
     */
    public CustomFieldVO(int id, String name, String type, boolean required, boolean isPublic, ArrayList<CustomFieldOptionsVO> options) {
        setId(id);
        setName(name);
        setType(type);
        setRequired(required);
        setPublic(isPublic);
        setOptions(options);
    }
    //endregion

    //region GETTERS AND SETTERS
    public void setOptions(ArrayList<CustomFieldOptionsVO> options) { this.options = options; }
    public ArrayList<CustomFieldOptionsVO> getOptions() { return options; }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }

    /**
     * Both methods read and write the server id; the generated database key has no accessor here.
     */
    public void setId(int custom_field_id) { this.custom_field_id = custom_field_id; }
    public int getId() {
        return custom_field_id;
    }

    public void setType(String type) { this.type = type; }
    public String getType() { return type; }

    public void setRequired(boolean isRequired) { this.isRequired = isRequired; }
    public boolean getRequired() { return isRequired; }

    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
    public boolean getPublic() { return isPublic; }

    public void setValue(String value) { this.value = value; }
    public String getValue() { return value; }

    public void setOrder(int order) { this.order = order; }
    public int getOrder() { return order; }

    //endregion

    //region PARCELABLE METHODS
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The selector written first is describeContents(), which is 0, and is what
        // createFromParcel switches on.
        dest.writeInt(this.describeContents());
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<CustomFieldVO> CREATOR = new Parcelable.Creator<CustomFieldVO>() {
        @Override
        public CustomFieldVO createFromParcel(Parcel parcel) {
            // Reads must follow the write order: the selector int first, then the serialized
            // object.
            int classSelector = parcel.readInt();
            Serializable serializable = parcel.readSerializable();

            CustomFieldVO classItem = null;

            // Only selector 0 gives a cast object; any other value makes createFromParcel return
            // null.
            switch (classSelector) {
                case 0:
                    classItem = (CustomFieldVO) serializable;
                    break;
            }

            return classItem;
        }

        @Override
        public CustomFieldVO[] newArray(int i) {
            return new CustomFieldVO[i];
        }
    };
    //endregion
}
