/*
 * Holds one row of the channel list, a required name plus subtitle and stream URL. PlaylistLoader
 * builds one per channel or station.
 */
package app.bridge;

public final class ChannelItem {
    public final String name;
    public final String subtitle;
    public final String url;

    public ChannelItem(String name, String subtitle, String url) {
        lang.Preconditions.checkParameter("name", name);
        this.name = name;
        this.subtitle = subtitle;
        this.url = url;
    }
}
