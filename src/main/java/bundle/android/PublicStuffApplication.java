/*
 * Keeps the app's state in one Application object that screens reach through their context. Small
 * values go through SharedPreferences: each getter reads the "settings" file with a default and
 * each setter writes one key with apply(), so the new value is readable at once while the disk
 * write finishes in the background. Drafts are kept as one serialized list file through DataStore,
 * read on first use and rewritten whole on each save. Both settings and dataStore are set in
 * onCreate, so no getter or setter may run before the Application's own onCreate.
 */
package bundle.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import bundle.android.model.vo.RequestDraftVO;
import bundle.android.model.vo.WidgetVO;
import bundle.android.utils.DataStore;

import com.raltanex.plainview_tx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's state: the signed-in user's api key, the push registration id, the city's settings
 * (all kept in the "settings" preferences, so they survive a restart), the request drafts (kept
 * in the DataStore), and the city's widgets (in memory, reloaded at each start).
 */
public class PublicStuffApplication extends Application {

    /** The city's settings and the user's session. */
    public SharedPreferences settings;
    /**
     * Created in onCreate with this Application as its context; it holds the "drafts" file.
     */
    public DataStore dataStore;
    /** Time of the last notification sync. */
    public long lastSyncTime;
    /**
     * Final, so screens may keep the reference; setWidgets swaps the list inside it rather than
     * the object.
     */
    public final AppData appData = new AppData();

    /**
     * Null until getRequestDrafts first reads the file; afterwards the one list that every drafts
     * method changes and writes back.
     */
    private ArrayList<RequestDraftVO> requestDrafts;

    /**
     * What the app holds in memory only.
     */
    public static class AppData {
        /**
         * Empty until setWidgets replaces it.
         */
        private List<WidgetVO> widgets = new ArrayList<WidgetVO>();

        public List<WidgetVO> getWidgets() {
            // Returns the live list, not a copy, so a later setWidgets is seen only by callers
            // that fetch it again.
            return widgets;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any method below, all of which dereference settings.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        dataStore = new DataStore(this);
    }

    //region USER
    /** The signed-in user's api key; "" when nobody is signed in. */
    public String getApiKey() {
        return settings.getString("API_KEY", "");
    }

    public void setApiKey(String apiKey) {
        settings.edit().putString("API_KEY", apiKey).apply();
    }

    /** The push registration id sent as device_token; "" when not registered. */
    public String getDeviceToken() {
        return settings.getString("REGISTRATION_ID", "");
    }

    public void setRegistrationId(String registrationId) {
        settings.edit().putString("REGISTRATION_ID", registrationId).apply();
    }

    public void setCityFollowed(boolean followed) {
        settings.edit().putBoolean("CITY_FOLLOWED", followed).apply();
    }
    //endregion

    //region CITY
    public String getAppName() {
        // Falls back to the app_name string resource until setAppName stores the city's own name.
        return settings.getString("APP_NAME", getString(R.string.app_name));
    }

    public void setAppName(String appName) {
        settings.edit().putString("APP_NAME", appName).apply();
    }

    public void setSpaceId(int spaceId) {
        settings.edit().putInt("SPACE_ID", spaceId).apply();
    }

    public void setClientId(int clientId) {
        settings.edit().putInt("CLIENT_ID", clientId).apply();
    }

    public String getCityName() {
        return settings.getString("CITY_NAME", "");
    }

    public void setCityName(String cityName) {
        settings.edit().putString("CITY_NAME", cityName).apply();
    }

    /** The city's colour as "#RRGGBB". */
    public String getPrimaryColor() {
        // The default masks off the alpha byte of the primary colour resource and prints six
        // upper-case hex digits, so a resource value of 0xFF336699 gives "#336699".
        return settings.getString("PRIMARY_COLOR", String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.primary)));
    }

    public void setPrimaryColor(String color) {
        settings.edit().putString("PRIMARY_COLOR", color).apply();
    }

    public void setLogo(String logo) {
        settings.edit().putString("LOGO", logo).apply();
    }

    public String getCityAbout() {
        return settings.getString("CITY_ABOUT", "");
    }

    public void setCityAbout(String about) {
        settings.edit().putString("CITY_ABOUT", about).apply();
    }

    public void setSkyline(String skyline) {
        settings.edit().putString("SKYLINE", skyline).apply();
    }

    public double getDefaultLatitude() {
        // Stored as a float, so the double returned carries only float precision; 0 when nothing
        // was stored.
        return settings.getFloat("LATITUDE", 0f);
    }

    public void setDefaultLatitude(float latitude) {
        settings.edit().putFloat("LATITUDE", latitude).apply();
    }

    public double getDefaultLongitude() {
        return settings.getFloat("LONGITUDE", 0f);
    }

    public void setDefaultLongitude(float longitude) {
        settings.edit().putFloat("LONGITUDE", longitude).apply();
    }

    public void setTagline(String tagline) {
        settings.edit().putString("CITY_TAGLINE", tagline).apply();
    }

    public String getCityWebsite() {
        return settings.getString("CITY_WEBSITE", "");
    }

    public void setCityWebsite(String website) {
        settings.edit().putString("CITY_WEBSITE", website).apply();
    }

    public void setSubmittedRequests(int count) {
        settings.edit().putInt("SUBMITTED_REQUESTS", count).apply();
    }

    public void setCompletedRequests(int count) {
        settings.edit().putInt("COMPLETED_REQUESTS", count).apply();
    }

    public void setTermsAndConditions(String terms) {
        settings.edit().putString("TERMS_AND_CONDITIONS", terms).apply();
    }

    public void setAllowAnonymous(boolean allowAnonymous) {
        settings.edit().putBoolean("ALLOW_ANONYMOUS", allowAnonymous).apply();
    }

    public void setWidgets(ArrayList<WidgetVO> widgets) {
        appData.widgets = widgets;
    }
    //endregion

    //region DRAFTS
    public ArrayList<RequestDraftVO> getRequestDrafts() {
        if (requestDrafts == null) {
            // Read once per process; readList gives an empty list when no file exists or reading
            // fails.
            requestDrafts = dataStore.readList("drafts");
        }
        return requestDrafts;
    }

    public void setRequestDrafts(ArrayList<RequestDraftVO> drafts) {
        requestDrafts = drafts;
        // Replaces both the cached list and the file, so the list passed in becomes the one later
        // calls change.
        dataStore.write("drafts", drafts);
    }

    /**
     * Replaces the draft at index, or adds the draft when the index is not in the list.
     * @return the draft's index in the list
     */
    public int saveRequestDraft(int index, RequestDraftVO draft) {
        ArrayList<RequestDraftVO> drafts = getRequestDrafts();
        // An index outside 0..size-1, such as -1 for a new draft, appends instead: with three
        // drafts, index 5 adds a fourth and returns 3, while index 1 replaces the second and
        // returns 1.
        if (index >= 0 && index < drafts.size()) {
            drafts.set(index, draft);
        } else {
            drafts.add(draft);
            index = drafts.size() - 1;
        }
        // The whole list is rewritten on every save, not only the changed entry.
        dataStore.write("drafts", drafts);
        return index;
    }

    //endregion
}
