package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.b_2;
import host.AppHarness;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remote commands are accepted only with valid arguments, and the accepted ones take effect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = host.RecordingWebView.class)
public class WebBridgeCommandTest {
    private final AppHarness harness = AppHarness.start(PlaylistRulesTest.OFFLINE);

    @After
    public void end() {
        harness.kill(); // the media session id may exist once per process
    }

    private Object command(String name, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return harness.activity.remoteCommand(name, params);
    }

    @Test
    public void badArgumentsAreRefused() {
        String[][] refused = { // both bundled lists hold five rows
            {"volume", "value", "1.5"}, {"volume", "value", "-0.1"}, {"volume", "value", "abc"}, {"volume"},
            {"play", "kind", "tv", "i", "5"}, {"play", "kind", "radio", "i", "5"}, {"play", "kind", "tv", "i", "-1"},
            {"play", "kind", "tv", "i", "x"}, {"play", "kind", "video", "i", "0"}, {"play", "i", "0"}, {"play", "kind", "tv"},
            {"open", "url", "ftp://x.org"}, {"open", "url", "https://"}, {"open", "url", "not a url"}, {"open"},
            {"type"}, {"dance"},
        };
        for (String[] c : refused) {
            assertEquals(Arrays.toString(c), false, command(c[0], Arrays.copyOfRange(c, 1, c.length)));
        }
    }

    @Test
    public void acceptedCommandsTakeEffect() {
        AudioManager audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(true, command("volume", "value", "1"));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(true, command("volume", "value", "0"));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(true, command("volume", "value", "0.5"));
        assertEquals(Math.round(0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals(true, command("play", "kind", "radio", "i", "4"));
        assertEquals("https://radio.example/local/playlist.m3u8", b_2.b);
        assertEquals(true, command("play", "kind", "tv", "i", "0"));
        assertEquals("https://streams.example/news/index.m3u8", b_2.b);

        harness.settle();
        for (String url : new String[] {"https://example.org/a", "HTTP://x.org"}) {
            assertEquals(true, command("open", "url", url));
            Intent view = shadowOf(harness.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        String text = "x".repeat(120);
        assertEquals(true, command("type", "text", text + "TAIL"));
        harness.settle();
        assertTrue(harness.events().stream().anyMatch(e -> e.startsWith("JS ") && e.contains("\"" + text + "\"")));
    }
}
