/*
 * Rounds doubles to int via Kotlin's roundToInt, which throws on NaN.
 */
package math;

import kotlin.math.MathKt;

public final class NumberConverter {
    private NumberConverter() {
    }

    public static int toInt(double value) {
        return MathKt.roundToInt(value);
    }
}
