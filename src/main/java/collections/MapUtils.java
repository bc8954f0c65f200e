package collections;

import kotlin.collections.MapsKt;

public final class MapUtils {
    private MapUtils() {
    }

    /** The initial capacity of a hash map meant to hold size entries. */
    public static int mapCapacity(int size) {
        return MapsKt.mapCapacity(size);
    }
}
