/*
 * Covers media playback driven by the bridge. TV plays in the activity's own player, inside the
 * rectangle the page gives, and radio plays through the session of the bound PlaybackService. The
 * tests also check transport actions, favourites, and the system music volume as the page shows
 * it. Activity stop and restart are part of each story, because players are released on stop.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import host.AppHarness;
import host.AppTest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MediaJobTest extends AppTest {
    private static final String NEWS = "https://streams.example/news/index.m3u8";
    private static final String JAZZ = "https://radio.example/jazz/stream.mp3";

    /**
     * The activity keeps its media state as a JSON string, and it is parsed again on each read.
     */
    private static JSONObject state(AppHarness harness) throws Exception {
        return new JSONObject(harness.activity.mediaState);
    }

    /**
     * This reads the current item of the first session's player, or null when nothing is loaded.
     */
    private static String sessionUri(AppHarness harness) {
        Player player = harness.service.get().getSessions().get(0).getPlayer();
        MediaItem item = player.getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    @Test
    public void tvPlaysInThePageRectangleGoesFullScreenAndStopsWithTheActivity() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.open("Media.html");
        harness.call("play", "tv", NEWS, "News", "World");
        assertEquals(NEWS, harness.activity.media.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        harness.call("videoRect", "10", "20", "640", "360");
        // call parses the four texts as doubles. The bridge stores them as whole-pixel bounds.
        assertArrayEquals(new int[]{10, 20, 640, 360}, harness.activity.media.bounds);
        harness.call("action", "video-fullscreen");
        assertTrue(state(harness).getBoolean("fullscreen"));
        assertTrue(harness.lastEvent().contains("MoMedia.onState({\"kind\":\"tv\""));
        // Back leaves full screen, and the Media page load is among the recorded events.
        harness.back();
        assertFalse(state(harness).getBoolean("fullscreen"));
        assertTrue(harness.events().contains("LOAD file:///android_asset/ui/Media.html"));
        harness.stop();
        // Stopping the activity releases the TV player, and a restart does not resume it.
        assertNull(harness.activity.media.getPlayer());
        harness.restart();
        assertTrue(state(harness).isNull("kind"));
    }

    @Test
    public void radioPlaysThroughTheSessionAndAPlayChosenBeforeItConnectsPlaysOnConnect() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.open("Media.html");
        harness.call("play", "radio", JAZZ, "Jazz", "France");
        assertEquals(JAZZ, sessionUri(harness));
        harness.stop();
        // This is called while the activity is stopped. The play is held until the session
        // connects on restart.
        harness.activity.media.play("radio", NEWS.replace("m3u8", "mp3"), "Later", "");
        harness.restart();
        assertEquals(NEWS.replace("m3u8", "mp3"), sessionUri(harness));
        assertEquals("radio", state(harness).getString("kind"));
    }

    @Test
    public void transportSkipsWrapTogglesResumeAndBadInputChangesNothing() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.open("Media.html");
        // stations returns a JSON array whose entries carry a name "n" and a url "u".
        JSONArray stations = new JSONArray((String) harness.call("stations"));
        String first = stations.getJSONObject(0).getString("u");
        String last = stations.getJSONObject(stations.length() - 1).getString("u");
        harness.call("play", "radio", first, "First", "");
        // Previous from the first station wraps to the last one, and next from the last wraps back
        // to the first.
        harness.call("action", "media-prev");
        assertEquals(last, state(harness).getString("url"));
        harness.call("action", "media-next");
        assertEquals(first, state(harness).getString("url"));
        harness.call("action", "media-stop");
        assertTrue(state(harness).isNull("kind"));
        // Stopping clears kind but keeps the station's name under "last". toggle uses it to
        // resume.
        assertEquals(stations.getJSONObject(0).getString("n"), state(harness).getString("last"));
        harness.call("action", "media-toggle");
        assertEquals(first, state(harness).getString("url"));
        // A blank url and an unknown action must both leave the playing station as it was.
        harness.call("play", "radio", " ", "Blank", "");
        harness.call("action", "no-such-action");
        assertEquals(first, state(harness).getString("url"));
    }

    @Test
    public void favouritesAndVolume() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.call("setFav", JAZZ, "true");
        harness.call("setFav", NEWS, "true");
        harness.call("setFav", NEWS, "false");
        // org.json escapes slashes, so JAZZ is compared with its slashes escaped. Only JAZZ is
        // left, because NEWS was added and then removed.
        assertEquals("[\"" + JAZZ.replace("/", "\\/") + "\"]", harness.call("favs"));
        harness.call("setVolume", "0.5");
        AudioManager audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The fraction is scaled to the stream's range and rounded. With a maximum of 15, 0.5
        // gives 7.5, which rounds to 8.
        assertEquals(Math.round(0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // volume reads back the index over the maximum, so 8 of 15 gives about 0.533 and not 0.5.
        assertEquals((double) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max, (Double) harness.call("volume"), 1e-9);
        harness.open("Weather.html");
        // The Weather page gets the volume as a whole percent, for example 53% for 8 of 15.
        String width = Math.round(100.0 * audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max) + "%";
        assertTrue(harness.events().stream().anyMatch(e -> e.contains("data-mo-volume") && e.contains(width)));
    }
}
