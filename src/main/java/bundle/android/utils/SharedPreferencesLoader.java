/*
 * Loads the app's default SharedPreferences through an AsyncTaskLoader and keeps the instance
 * after the first load, so later starts can deliver it at once. applyOrCommit saves an editor's
 * changes with apply from Gingerbread on, and with commit below it.
 */
package bundle.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

public class SharedPreferencesLoader extends AsyncTaskLoader {
    private SharedPreferences preferences = null;
    public SharedPreferencesLoader(Context context) {
        super(context);
    }

    // Perform actual work on background thread
    @Override
    public final Object loadInBackground() {

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        return preferences;
    }

    // Start the loader
    @Override
    protected void onStartLoading(){
        // Hands the cached instance to the client right away, before any reload.
        if (preferences != null) {
            deliverResult(preferences);
        }

        // Reloads when the content-changed flag is set or nothing is cached yet;
        // takeContentChanged also clears that flag.
        if (takeContentChanged() || preferences == null) {
            forceLoad();
        }
    }

    // Utility methods
    public static void applyOrCommit(final SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            new Thread(){
                @Override
                public void run() {
                    editor.commit();
                }
            }.run();
        }
    }


}
