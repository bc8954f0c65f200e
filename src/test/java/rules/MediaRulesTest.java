/*
 * Checks when a playback error makes the media controller retry. Errors reach a listener through a
 * wrapping player that reports a fixed error code, and the test reads the controller's wide flag
 * and retry count afterwards.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.FlagSet;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.bridge.MediaController2;
import app.bridge.PlayerEventListener;

import host.AppHarness;
import host.AppTest;

import java.util.Map;

import org.junit.Test;

public class MediaRulesTest extends AppTest {
    /**
     * Wraps the real player so only getPlayerError changes; every other call goes to the wrapped
     * player.
     */
    private static Player failing(Player player, int code) {
        return new ForwardingPlayer(player) {
            @Override
            public PlaybackException getPlayerError() {
                return new PlaybackException("failed", null, code);
            }
        };
    }

    @Test
    public void aDecoderFailureIsRetriedOnceWithSoftwareDecodersFirstAndOtherErrorsAreNot() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.call("play", "tv", "https://streams.example/news/index.m3u8", "News", "");
        MediaController2 media = harness.activity.media;
        PlayerEventListener listener = new PlayerEventListener(media, "tv");
        // An events set holding only the player-error flag, as the listener receives after a
        // failure.
        Player.Events error = new Player.Events(new FlagSet.Builder().add(Player.EVENT_PLAYER_ERROR).build());
        // A network failure leaves wide unset.
        listener.onEvents(failing(media.getPlayer(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED), error);
        assertFalse(media.wide);
        Player decoder = failing(media.getPlayer(), PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
        // A decoder init failure on tv sets wide and counts one retry; a second one, or one on a
        // radio listener, adds none.
        listener.onEvents(decoder, error);
        assertTrue(media.wide);
        assertEquals(1, media.retries);
        listener.onEvents(decoder, error);
        assertEquals(1, media.retries);
        new PlayerEventListener(media, "radio").onEvents(decoder, error);
        assertEquals(1, media.retries);
    }
}
