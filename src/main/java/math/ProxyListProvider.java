package math;

import kotlin.ranges.RangesKt;

public final class ProxyListProvider {
    private ProxyListProvider() {
    }

    /** The value, raised to minimum when below it. */
    public static double clamp(double value, double minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }
}
