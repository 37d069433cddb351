/*
 * Chooses between location fixes: getLastLocation asks the GPS and then the network provider for
 * their last known fix and keeps whichever isBetterLocation prefers, the same rule any caller can
 * apply to a new fix.
 */
package bundle.android.utils;

import android.location.Location;
import android.location.LocationManager;

/**
 * Picks the device's best location.
 */
public class CurrentLocation {

    /** A fix older than this is beaten by any newer one. */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * The newest last known fix of the GPS and network providers, or null when the manager is null
     * or neither provider has one.
     */
    public static Location getLastLocation(LocationManager manager) {
        if (manager == null) {
            return null;
        }
        Location best = null;
        // GPS goes first, so on a tie in time and accuracy it keeps its place: the network fix
        // only replaces it when strictly better.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (isBetterLocation(location, best)) {
                    best = location;
                }
            } catch (IllegalArgumentException | SecurityException e) {
                // the provider is missing or not allowed: try the next one
            }
        }
        return best;
    }

    /**
     * True when location is a better fix than current: any fix beats none, a fix two minutes newer
     * wins, one two minutes older loses, and in between the more accurate one wins (the newer one
     * when equally accurate).
     */
    public static boolean isBetterLocation(Location location, Location current) {
        if (location == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        }
        if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        // Lower accuracy values mean a tighter fix: fixes 60 s apart with accuracies 5 and 20 m
        // pick the 5 m one even when it is the older; equal accuracy picks the newer.
        return accuracyDelta < 0 || (accuracyDelta == 0 && timeDelta > 0);
    }
}
