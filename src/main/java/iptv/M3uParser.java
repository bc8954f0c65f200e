/*
 * Reads an M3U playlist: each #EXTINF line names the next channel, and the next line that is not a
 * comment or blank is its url. A url with no #EXTINF before it is skipped.
 */
package iptv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser {
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");

    private M3uParser() {
    }

    public static List<M3uEntry> parse(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        List<M3uEntry> entries = new ArrayList<>();
        String name = null;
        String group = "";
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                int comma = -1;
                boolean quoted = false;
                // The name starts after the first comma outside the quoted attributes.
                for (int i = 0; i < line.length() && comma < 0; i++) {
                    char c = line.charAt(i);
                    if (c == '"') quoted = !quoted;
                    else if (c == ',' && !quoted) comma = i;
                }
                name = comma >= 0 ? line.substring(comma + 1).trim() : "";
                Matcher matcher = GROUP.matcher(comma >= 0 ? line.substring(0, comma) : line);
                group = matcher.find() ? matcher.group(1) : "";
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                entries.add(new M3uEntry(name, line, group));
                name = null;
            }
        }
        return entries;
    }
}
