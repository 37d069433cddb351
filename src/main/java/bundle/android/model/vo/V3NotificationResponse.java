/*
 * Holds a notification status and a list of notifications, set and read through plain accessors;
 * both fields stay null until their setters run.
 */
package bundle.android.model.vo;

import java.util.ArrayList;

public class V3NotificationResponse {
    private V3NotificationStatus status;
    private ArrayList<V3Notifications> notificationV3_SubsArrayList;

    public void setStatus(V3NotificationStatus status) {
        this.status = status;
    }

    /**
     * Stores the caller's list by reference, so later changes to it show through getNotification.
     */
    public void setNotification(ArrayList<V3Notifications> notificationsV3s) {
        this.notificationV3_SubsArrayList = notificationsV3s;
    }

    public ArrayList<V3Notifications> getNotification() {
        return notificationV3_SubsArrayList;
    }

    public V3NotificationStatus getStatus(){
        return status;
    }
}
