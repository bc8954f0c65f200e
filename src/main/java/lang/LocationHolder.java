/*
 * Holds the one location that a location callback hands to a waiting thread.
 */
package lang;

import android.location.Location;

public final class LocationHolder {
    public volatile Location location;
}
