/*
 * Holds Kotlin's shared empty set as one typed String-set constant.
 */
package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetDefaults {
    public static final Set<String> EMPTY = SetsKt.emptySet();

    private SetDefaults() {
    }
}
