/*
 * Pairs a key with a label; the label must be non-null, while the key is stored unchecked.
 */
package app.bridge;

import lang.Preconditions;

public final class NamedLabel {
    public final String key;
    public final String label;

    public NamedLabel(String key, String str) {
        Preconditions.checkParameter("label", str);
        this.key = key;
        this.label = str;
    }
}
