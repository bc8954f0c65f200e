/*
 * The app's own now-playing state, shared by the media classes: the kind playing ("tv", "radio" or
 * null for nothing), its url, title and subtitle.
 */
package android.support.v4.media.session;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class b_2 {
    public static volatile String a;
    public static volatile String b = "";
    public static volatile String c = "";
    public static volatile String d = "";

    private b_2() {
    }

    /** The given strings as a set, in argument order. */
    public static Set<String> M(String[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
