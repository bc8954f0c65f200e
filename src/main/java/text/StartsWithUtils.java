/*
 * Static Java access to Kotlin's prefix test, where ignoreCase chooses case-insensitive
 * comparison.
 */
package text;

import kotlin.text.StringsKt;

public final class StartsWithUtils {
    private StartsWithUtils() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
