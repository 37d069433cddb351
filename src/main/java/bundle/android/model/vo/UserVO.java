/*
 * Holds the profile as plain fields set one at a time, and is Serializable so
 * DataStore.SaveUserTask can write it to the "user" file. No serialVersionUID is declared, so
 * changing the fields can make a stored profile unreadable.
 */
package bundle.android.model.vo;

import java.io.Serializable;

/**
 * The signed-in user's profile. Every text starts empty, never null.
 */
public class UserVO implements Serializable {

    /**
     * The empty defaults hold only while callers pass non-null values, since the setters store
     * whatever they get.
     */
    private String userName = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String phone = "";
    private String homeAddress = "";
    private String workAddress = "";
    private String image = "";
    /**
     * Starts at 0 and has only a setter.
     */
    private int unreadNotificationCount;

    //region CONSTRUCTORS
    public UserVO(){}
    //endregion

    //region GETTERS AND SETTERS
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getHomeAddress() { return homeAddress; }
    public void setHomeAddress(String homeAddress) { this.homeAddress = homeAddress; }
    public String getWorkAddress() { return workAddress; }
    public void setWorkAddress(String workAddress) { this.workAddress = workAddress; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public void setUnreadNotificationCount(int unreadNotificationCount) { this.unreadNotificationCount = unreadNotificationCount; }
    //endregion
}
