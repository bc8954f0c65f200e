/*
 * Pairs a fixed name and value with a timestamp field. The field is volatile, so a write on one
 * thread is visible to reads on others.
 */
package app.bridge;

public final class NamedTimestamp {
    public final String name;
    public final String value;
    public volatile long timestamp;

    public NamedTimestamp(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
