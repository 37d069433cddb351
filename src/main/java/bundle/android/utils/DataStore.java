/*
 * Keeps small values across restarts in two forms: flags and strings go to the "raltaNexPrefs"
 * preferences with apply(), and Serializable values go to one file per key under the app's files
 * directory through write and readList. The save tasks wrap write as Runnables so a caller can run
 * them on another thread; the get and save wrappers just fix the file key. Each instance reads the
 * stored location once, in its constructor.
 */
package bundle.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import bundle.android.model.vo.NotificationVO;
import bundle.android.model.vo.RequestListVO;
import bundle.android.model.vo.UserVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's small persistent store: flags and texts in the "raltaNexPrefs" preferences, the last
 * known location (saved there as "lat"/"lon" by LocationListenerAgent), and cached lists kept as
 * serialized files. Instances are cheap; each reads the same storage.
 */
public class DataStore {

    private static final String PREFERENCES = "raltaNexPrefs";

    public Context context;
    /** The last stored fix, or null when none was stored yet. */
    public Location lastLocation;
    private final SharedPreferences preferences;

    public DataStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Both keys must exist; they are read as strings, so each must hold a decimal text such as
        // "12.5", or parseDouble throws and the constructor fails.
        if (preferences.contains("lat") && preferences.contains("lon")) {
            // Only latitude and longitude are restored; time and accuracy stay 0.
            lastLocation = new Location("stored");
            lastLocation.setLatitude(Double.parseDouble(preferences.getString("lat", "0")));
            lastLocation.setLongitude(Double.parseDouble(preferences.getString("lon", "0")));
        }
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void log(String key, String message) {
        // The key becomes the log tag; nothing is stored.
        Log.d(key, message);
    }

    public ArrayList<NotificationVO> getNotifications() {
        // Reads the file SaveNotificationsTask writes; an empty list when none exists.
        return readList("notifications");
    }

    public ArrayList<RequestListVO> getRequestList(String key) {
        return readList(key);
    }

    public void saveRequestList(ArrayList<RequestListVO> requests, String key) {
        // The same key must be passed to getRequestList to read this list back.
        write(key, requests);
    }

    /**
     * Stores the notifications list.
     */
    public static class SaveNotificationsTask implements Runnable {
        private final DataStore store;
        private final ArrayList<NotificationVO> notifications;

        public SaveNotificationsTask(DataStore store, ArrayList<NotificationVO> notifications) {
            this.store = store;
            this.notifications = notifications;
        }

        @Override
        public void run() {
            store.write("notifications", notifications);
        }
    }

    /**
     * Stores the user's profile.
     */
    public static class SaveUserTask implements Runnable {
        private final DataStore store;
        private final UserVO user;

        public SaveUserTask(DataStore store, UserVO user) {
            this.store = store;
            this.user = user;
        }

        @Override
        public void run() {
            store.write("user", user);
        }
    }

    /**
     * Stores the value under the key, in a file of its own.
     */
    public void write(String key, Serializable value) {
        try {
            // The file takes the key as its name, so keys must be valid file names and writing a
            // key again replaces the earlier value.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)));
            try {
                out.writeObject(value);
            } finally {
                // Closed in finally so the file is released even when writeObject fails.
                out.close();
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers cannot tell that a write did not
            // happen.
            Log.e("DataStore - write() - Failed", "key = " + key + ", error = " + e.toString());
        }
    }

    /**
     * The list stored under the key, or an empty list when none is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> readList(String key) {
        File file = new File(context.getFilesDir(), key);
        if (file.isFile()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    // The cast is unchecked: the element type is not verified here, so a file
                    // holding other types fails later, where the caller first uses an element.
                    return (ArrayList<T>) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("DataStore - read() - Failed", "key = " + key + ", error = " + e.toString());
            }
        }
        // A new empty list on each call, also after a failed read, so callers may add to it; it is
        // not saved until written.
        return new ArrayList<T>();
    }
}
