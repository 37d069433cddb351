package bundle.android;

import com.google.android.gms.maps.model.LatLng;

/**
 * Values shared by the whole app for the life of the process.
 */
public class PublicStuff {

    /** The package name, refreshed by every screen as it resumes. */
    public static String packageName = "com.raltanex.plainview_tx";

    /** The bundle id every GET request names. */
    public static String bundleId = "com.raltanex.plainview_tx";

    /** The last position a map was opened at. */
    public static LatLng position = new LatLng(0, 0);
}
