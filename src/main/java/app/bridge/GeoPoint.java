/*
 * Holds one latitude and longitude, in constructor order, as immutable doubles.
 */
package app.bridge;

/** A latitude/longitude pair. */
public final class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLat() {
        return latitude;
    }

    public double getLng() {
        return longitude;
    }
}
