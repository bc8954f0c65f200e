/*
 * A named place: name is the short label ("DUBAI" or coordinates) and label the full line
 * ("DUBAI · UNITED ARAB EMIRATES").
 */
package screen;

public final class Place {
    public final String name;
    public final String label;

    public Place(String name, String label) {
        this.name = name;
        this.label = label;
    }
}
