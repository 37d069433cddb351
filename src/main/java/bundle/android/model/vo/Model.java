package bundle.android.model.vo;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class holds reusable values or small read-write, objects
 */
public class Model
{
    /**
     * Every field is static and non-final, so any class can read or replace it. The values are
     * shared by every screen for the life of the process.
     */
    public static String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    public static String EXTRA_INTENT_SERVICE = "com.wassabi.psmobile.intentservice.response";

    public static String EXTRA_SPACE_ID = "EXTRA_SPACE_ID";

    //region BODY ELEMENTS FOR RETURNING FOLLOWED, COMMENTED AND USER SUBMITTED REQUESTS
    public static ArrayList<RequestListVO> userRequestsList = new ArrayList<RequestListVO>();
    public static ArrayList<RequestListVO> followedRequestsList = new ArrayList<RequestListVO>();
    public static ArrayList<RequestListVO> commentedRequestsList = new ArrayList<RequestListVO>();
    //endregion

    //region BODY ELEMENTS FOR RETURNING REQUESTS NEARBY
    public static boolean locationDetermined = false;
    /**
     * These request lists are plain ArrayLists with no locking here, so callers on different
     * threads must coordinate access themselves.
     */
    public static ArrayList<RequestListVO> requestsList = new ArrayList<RequestListVO>();
    //endregion

    //region BODY ELEMENTS FOR RETURNING ANNOUNCEMENTS
    public static ArrayList<V3NotificationResponse> notificationsArrayList = new ArrayList<V3NotificationResponse>();
    //endregion

    //region BODY ELEMENTS FOR GETTING BADGE COUNTERS
    public static String gotUserNotification = "gotUserNotification";
    public static String gotUserNearByRequest = "gotUserNearByRequest";
    public static boolean gotNotification = false;
    public static int userProfileVisible = 0;
    //endregion

    //region BODY ELEMENTS FOR USER PROFILE
    public static String EXTRA_INTENT_PROFILE_SERVICE = "com.wassabi.psmobile.intentservice.profile.response";
    //endregion

    //region BODY ELEMENTS FOR API REQUESTS
    public static String EXTRA_INTENT_REQUEST_SERVICE = "com.wassabi.psmobile.intentservice.request.response";
    //endregion

    //region BODY ELEMENTS FOR USER PROFILE
    public static String gotUserProfile = "gotUserProfile";
    public static boolean gotProfile = false;

    // holds all user information
    public static UserVO userInfo = new UserVO();

    // holds all user setup emails
    public static UserNotificationsVO userEmailSettings = new UserNotificationsVO();
    // holds all user desired notifications (push)
    public static UserNotificationsVO userPushSettings = new UserNotificationsVO();

    public static CityVO cityInfo = new CityVO();
    //endregion

    //region API REQUEST HELPERS
    public static TreeMap<Integer, CopyOnWriteArrayList<RequestTypeVO>> relationMap;
    /**
     * Both relation maps have no initializer and are null until assigned, so check before use.
     * Their CopyOnWriteArrayList values can be iterated while another thread adds types.
     */
    public static TreeMap<Integer, CopyOnWriteArrayList<RequestTypeVO>> localRelationMap;

    /** Store Status Type for reference
     */
    public static String REQUEST_STATUS_SUBMITTED = "Submitted";
    public static String REQUEST_STATUS_RECEIVED = "Received";
    public static String REQUEST_STATUS_IN_PROGRESS = "In Progress";
    public static String REQUEST_STATUS_COMPLETED = "Completed";
    public static String REQUEST_STATUS_OTHER = "Other";
    //endregion
}
