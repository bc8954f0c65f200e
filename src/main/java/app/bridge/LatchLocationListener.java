/*
 * Adapts platform LocationListener callbacks to a latch: each fix is written to the shared holder
 * and counts the latch down, so a thread waiting on it can resume with a position.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

import lang.LocationHolder;
import lang.Preconditions;

public final class LatchLocationListener implements LocationListener {
    public final LocationHolder holder;
    public final CountDownLatch latch;

    public LatchLocationListener(LocationHolder locationHolder, CountDownLatch countDownLatch) {
        this.holder = locationHolder;
        this.latch = countDownLatch;
    }

    @Override
    public final void onLocationChanged(Location l) {
        Preconditions.checkParameter("l", l);
        // Each fix overwrites the holder, so after the latch opens a later callback can still
        // replace the stored location.
        this.holder.location = l;
        this.latch.countDown();
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String p) {
        Preconditions.checkParameter("p", p);
    }

    @Override
    public final void onProviderDisabled(String p) {
        Preconditions.checkParameter("p", p);
    }
}
