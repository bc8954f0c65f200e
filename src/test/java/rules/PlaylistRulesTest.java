package rules;

import static org.junit.Assert.assertEquals;

import host.AppHarness;
import host.RecordingWebView;
import iptv.M3uEntry;
import iptv.M3uParser;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The TV and radio lists the pages get, built from the bundled playlist and station file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlaylistRulesTest {
    /** A closed port: the app's startup weather fetch fails at once, off the network. */
    static final Map<String, String> OFFLINE = Map.of("weather_url", "http://127.0.0.1:1/forecast");

    @Test
    public void bundledListsAreCleanedForThePages() throws Exception {
        AppHarness harness = AppHarness.start(OFFLINE);
        try {
            // Quality and [tags] leave the name for the subtitle, after the ';'-separated groups;
            // the .mpd entry is dropped, a query string on a kept url stays.
            assertEquals(List.of(
                    "Example News | News · World · 1080p · Geo-blocked | https://streams.example/news/index.m3u8",
                    "Example Sports | Sports · 720p · Not 24/7 | https://streams.example/sports/index.m3u8",
                    "Example Kids | Kids · 576p | https://streams.example/kids/index.m3u8",
                    "Example Local |  | https://streams.example/local/index.m3u8",
                    "Example Docs | Documentary · Education · Not 24/7 | https://streams.example/docs/index.m3u8?token=abc"),
                    rows((String) harness.call("channels")));
            // "genre · country" without empty parts; the station without a url is left out.
            assertEquals(List.of(
                    "Example FM | Pop · United Arab Emirates | https://radio.example/fm/stream.mp3",
                    "Example Talk | News · United Kingdom | https://radio.example/talk/stream.aac",
                    "Example Jazz | Jazz · France | https://radio.example/jazz/stream.mp3",
                    "Example Quran | Religious · Saudi Arabia | https://radio.example/quran/stream.mp3",
                    "Example Local | Egypt | https://radio.example/local/playlist.m3u8"),
                    rows((String) harness.call("stations")));
        } finally {
            harness.kill(); // the app's media session id may exist once per process
        }
    }

    @Test
    public void parserPairsEachExtinfWithTheNextUrl() throws Exception {
        String playlist = "#EXTM3U\n"
                + "http://orphan/first.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"a\" group-title=\"News, World\",Alpha, the first\n"
                + "# a comment\n"
                + "\n"
                + "  http://a/1.m3u8  \n"
                + "http://orphan/second.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"b\",Beta\n"
                + "http://b/2.m3u8\n";
        List<String> entries = new ArrayList<>();
        for (M3uEntry e : M3uParser.parse(new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)))) {
            entries.add(e.name + " | " + e.group + " | " + e.url);
        }
        assertEquals(List.of("Alpha, the first | News, World | http://a/1.m3u8", "Beta |  | http://b/2.m3u8"), entries);
    }

    private static List<String> rows(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            rows.add(row.getString("n") + " | " + row.getString("s") + " | " + row.getString("u"));
        }
        return rows;
    }
}
