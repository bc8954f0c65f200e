/*
 * Receives location fixes, saves each one on MainActivity, and forwards latitude, longitude, speed
 * and bearing to the UI thread as a NavLocationUpdate. The provider enable, disable and status
 * callbacks do nothing beyond the parameter null check.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.mo.client.ui.MainActivity;

public final class LocationHandler implements LocationListener {
    public final MainActivity activity;

    public LocationHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProviderEnabled(String p) {
        lang.Preconditions.checkParameter("p", p);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderDisabled(String p) {
        lang.Preconditions.checkParameter("p", p);
    }

    @Override
    public final void onLocationChanged(Location l) {
        lang.Preconditions.checkParameter("l", l);
        GeoPoint latLng = new GeoPoint(l.getLatitude(), l.getLongitude());
        MainActivity activity = this.activity;
        // The fix is saved even when the activity is destroyed; only the UI update is skipped.
        activity.saveLocation(latLng);
        double latO = l.getLatitude();
        double lngO = l.getLongitude();
        // -1 marks a missing speed or bearing.
        float speed = l.hasSpeed() ? l.getSpeed() : -1.0f;
        float bearFloat = l.hasBearing() ? l.getBearing() : -1.0f;
        if (!activity.isDestroyed()) {
            activity.runOnUiThread(new NavLocationUpdate(activity, latO, lngO, speed, bearFloat));
        }
    }
}
