/*
 * One channel of an M3U playlist: the name after the comma of #EXTINF, its stream url and its
 * group-title attribute ("" when absent).
 */
package iptv;

public final class M3uEntry {
    public final String name;
    public final String url;
    public final String group;

    public M3uEntry(String name, String url, String group) {
        this.name = name;
        this.url = url;
        this.group = group;
    }
}
