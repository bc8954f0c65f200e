/*
 * Receives one Location from a callback, stores it in the shared holder and releases any thread
 * waiting on the latch.
 */
package app.bridge;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import lang.LocationHolder;

/** Stores a received location in the holder and opens the latch. */
public final class LocationConsumer implements Consumer {
    public final LocationHolder holder;
    public final CountDownLatch latch;

    public LocationConsumer(LocationHolder holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final void accept(Object obj) {
        Location loc = (Location) obj;
        // The store comes before countDown so a thread returning from await sees the location
        // already set.
        this.holder.location = loc;
        this.latch.countDown();
    }
}
