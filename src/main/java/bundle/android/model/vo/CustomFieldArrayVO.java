package bundle.android.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is a wrapper and allows to easily pass List of Custom Fields arround.
 * Use getCustFields() to read all values from the object
 */
public class CustomFieldArrayVO implements Parcelable, Serializable {

    /**
     * Null after the no-arg constructor until setCustFields is called.
     */
    private ArrayList<CustomFieldVO> custFields;

    //region CONSTRUCTOR
    public CustomFieldArrayVO() {}
    public CustomFieldArrayVO(ArrayList<CustomFieldVO> custFields) {
        setCustFields(custFields);
    }
    //endregion

    //region GETTER AND SETTER
    public void setCustFields(ArrayList<CustomFieldVO> custFields) { this.custFields = custFields; }
    public ArrayList<CustomFieldVO> getCustFields() { return custFields; }
    //endregion

    //region PARCELABLE METHODS
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The 0 written first is a type selector that createFromParcel reads back before the
        // object, so both sides must keep this order.
        dest.writeInt(this.describeContents());
        // The whole object goes through Java serialization, so every element in the list must be
        // Serializable.
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<CustomFieldArrayVO> CREATOR = new Parcelable.Creator<CustomFieldArrayVO>() {

        @Override
        public CustomFieldArrayVO createFromParcel(Parcel parcel) {
            int classSelector = parcel.readInt();
            Serializable serializable = parcel.readSerializable();
            CustomFieldArrayVO classItem = null;

            // Any selector other than 0 yields null rather than an exception.
            switch (classSelector) {
                case 0:
                    classItem = (CustomFieldArrayVO) serializable;
                    break;
            }
            return classItem;
        }
        @Override
        public CustomFieldArrayVO[] newArray(int i) {
            return new CustomFieldArrayVO[i];
        }
    };
    //endregion
}
