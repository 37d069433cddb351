/*
 * Holds one request as list screens show it, filled field by field through the setters. Being
 * Serializable, whole lists of it are cached to files by DataStore.saveRequestList and read back
 * by getRequestList.
 */
package bundle.android.model.vo;

import java.io.Serializable;

/**
 * One request as a list row (nearby, the user's own, followed, commented).
 */
public class RequestListVO implements Serializable {

    /**
     * No serialVersionUID is declared, so adding, removing or retyping a field can make an older
     * cached list unreadable; readList then logs the error and gives an empty list.
     */
    private int id;
    private String image;
    private String title;
    /** date_created as the API sends it. */
    private String timeStamp;
    private String address;
    private String status;
    /**
     * Both coordinates default to 0.0 when never set.
     */
    private double latitude;
    private double longitude;
    /** Distance from the user as text, e.g. "0.31 mi". */
    private String distance;
    private int followersCount;
    private int commentsCount;
    private boolean userFollowing;
    private boolean userComment;
    private boolean userRequest;

    //region CONSTRUCTORS
    public RequestListVO(){}
    //endregion

    //region GETTERS AND SETTERS
    public int getId() { return id; }
    /**
     * The id is whatever the caller sets; nothing here checks that it is unique within a list.
     */
    public void setId(int id) { this.id = id; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTimeStamp() { return timeStamp; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setDistance(String distance) { this.distance = distance; }
    public int getFollowersCount() { return followersCount; }
    public void setFollowersCount(int followersCount) { this.followersCount = followersCount; }
    public int getCommentsCount() { return commentsCount; }
    public void setCommentsCount(int commentsCount) { this.commentsCount = commentsCount; }
    public void setUserFollowing(boolean userFollowing) { this.userFollowing = userFollowing; }
    public void setUserComment(boolean userComment) { this.userComment = userComment; }
    public void setUserRequest(boolean userRequest) { this.userRequest = userRequest; }
    //endregion
}
