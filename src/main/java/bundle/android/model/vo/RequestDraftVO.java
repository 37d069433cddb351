/*
 * Keeps an unsent request in memory: title, description, type, address and coordinates, privacy
 * flag, image path, asset, survey flag, space and client ids, and custom fields. The constructor
 * gives each draft a random id that the caller can use to tell drafts apart. The custom fields are
 * kept two ways: as the field objects themselves and as a map of name to value. toString prints
 * every field for logging.
 */
package bundle.android.model.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * In app memory storage for a request draft.
 */
public class RequestDraftVO implements Serializable {

    /**
     * Set by setUniqueID, which the constructor calls, so it always lies between 1 and 1000000.
     */
    private int uniqueID;
    private String title;
    private String description;
    private RequestTypeVO requestType;
    private String address;
    private String city;
    private String state;
    private String zipcode;
    private double latitude;
    private double longitude;
    private boolean isPrivate;
    private String pathToImage;
    private String asset_id;
    private AssetVO asset;
    private boolean is_survey;

    /**
     * These stay 0 until the setters run.
     */
    private int spaceId;
    private int clientId;

    @SuppressWarnings("UnusedDeclaration")
    private String locationString;

    @SuppressWarnings("UnusedDeclaration")
    private boolean titleChanged;

    /**
     * The field definitions travel here, while custValues holds the entered values; each setter
     * replaces one of them only, so callers must set both.
     */
    private CustomFieldArrayVO customFields; // stores the custom fields of the request
    private HashMap<String, String> custValues; // stores the label/name and value of the custom fields in the DRAFTS

    //region Constructors
    public RequestDraftVO() {
        // Gives each new draft its id before any other field is set.
        setUniqueID();
    }
    //endregion

    public void setUniqueID(){
        // Math.random() is in [0, 1), so the sum lies in [1, 1000001) and the cast cuts it down to
        // 1..1000000; for example 0.4567891 gives 456789.1 + 1 = 456790.1, which becomes 456790.
        // Calling this again replaces the id.
        uniqueID = (int)(Math.random() * 1000000 + 1);

    }
    public int getUniqueID(){
        return uniqueID;
    }

    //region Getters/Setters
    public AssetVO getAsset() {
        return asset;
    }

    public void setAsset(AssetVO asset) {
        this.asset = asset;
    }

    public String getAsset_id() {
        return asset_id;
    }

    public void setAsset_id(String asset_id) {
        this.asset_id = asset_id;
    }

    public boolean isIs_survey() {
        return is_survey;
    }

    public void setIs_survey(boolean is_survey) {
        this.is_survey = is_survey;
    }

    public void setTitle(String title){ this.title = title; }
    public String getTitle(){ return title; }

    public void setDescription(String description){ this.description = description; }
    public String getDescription(){ return description; }

    public void setRequestType(RequestTypeVO requestType){ this.requestType = requestType; }
    public RequestTypeVO getRequestType(){ return requestType; }

    public void setAddress(String address){ this.address = address; }
    public String getAddress(){ return address; }

    public void setCity(String city){ this.city = city; }
    public String getCity(){ return city; }

    public void setState(String state){ this.state = state; }
    public String getState(){ return state; }

    public void setZipcode(String zipcode){ this.zipcode = zipcode; }
    public String getZipcode(){ return zipcode; }

    public void setLatitude(double latitude){ this.latitude = latitude; }
    public double getLatitude(){ return latitude; }

    public void setLongitude(double longitude){ this.longitude = longitude; }
    public double getLongitude(){ return longitude; }

    public void setPrivate(boolean isPrivate){ this.isPrivate = isPrivate; }
    public boolean getPrivate(){ return isPrivate; }

    public void setPathToImage(String pathToImage){ this.pathToImage = pathToImage; }
    public String getPathToImage(){ return pathToImage; }

    public void setSpaceId(int spaceId) { this.spaceId = spaceId; }
    public int getSpaceId() { return spaceId; }

    public void setClientId(int clientId) { this.clientId = clientId; }
    public int getClientId() { return clientId; }

    public void setLocationString(String locationString) { this.locationString = locationString; }
    public String getLocationString() { return locationString; }

    public void setTitleChanged(boolean isTitleChanged){ this.titleChanged = isTitleChanged; }
    public boolean getTitleChanged() { return this.titleChanged;}

    /**
     * Keeps the caller's reference, so later changes to that object show in the draft.
     */
    public void setCustomFields(CustomFieldArrayVO custFields){
        this.customFields = custFields;
    }
    public CustomFieldArrayVO getCustomFields(){
        return this.customFields;
    }

    /**
     * Keeps the caller's map, so later puts by the caller change the draft's values too.
     */
    public void setCustomFieldsMap(HashMap<String, String> custFields){
        this.custValues = custFields;
    }
    public HashMap<String, String> getCustomFieldsMap(){
        return this.custValues;
    }
    //endregion

    @Override
    public String toString() {
        // Lists every field, uniqueID last; null values print as "null", and nested objects print
        // through their own toString.
        return "RequestDraftVO{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", requestType=" + requestType +
                ", address='" + address + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zipcode='" + zipcode + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", isPrivate=" + isPrivate +
                ", pathToImage='" + pathToImage + '\'' +
                ", asset_id='" + asset_id + '\'' +
                ", asset=" + asset +
                ", custValues=" + custValues +
                ", spaceId=" + spaceId +
                ", clientId=" + clientId +
                ", is_survey=" + is_survey +
                ", locationString='" + locationString + '\'' +
                ", titleChanged=" + titleChanged +
                ", customFields=" + customFields +
                ", uniqueID=" + uniqueID +
                '}';
    }
}
