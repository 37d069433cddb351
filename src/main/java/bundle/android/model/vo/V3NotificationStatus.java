/*
 * Keeps the four status values of a notification sync as final fields set once by the constructor;
 * it offers no getters.
 */
package bundle.android.model.vo;

/**
 * The status part of a user_sync_notifications reply.
 */
public class V3NotificationStatus {

    private final String type;
    private final String message;
    private final int code;
    private final String code_message;

    //region CONSTRUCTORS
    public V3NotificationStatus(String type, String message, int code, String code_message) {
        this.type = type;
        this.message = message;
        this.code = code;
        this.code_message = code_message;
    }
    //endregion
}
