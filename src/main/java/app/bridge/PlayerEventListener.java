/*
 * Handles player events for one kind, "tv" or "radio", and only while the static kind in
 * android.support.v4.media.session.b_2 matches it. For "tv" it refreshes owner.active from the
 * tracks. It retries once after a listed decoder error, recording this in owner.retries and
 * owner.wide. It also corrects the content frame's aspect ratio when the video size changes.
 * Relevant event batches end with owner.updateLayout() followed by the owner's listener.
 */
package app.bridge;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public final class PlayerEventListener implements Player.Listener {
    public final PlayerController owner;
    public final String kind;

    public PlayerEventListener(PlayerController owner, String kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
        q0.e.e("player", player);
        q0.e.e("events", events);
        String active = android.support.v4.media.session.b_2.a;
        String kind = this.kind;
        // A listener whose kind is not the active one does nothing, so only one kind drives the
        // shared PlayerController at a time.
        if (!q0.e.a(active, kind)) {
            return;
        }
        PlayerController owner = this.owner;
        if (kind.equals("tv") && events.contains(2)) {
            Tracks tracks = player.getCurrentTracks();
            q0.e.d("getCurrentTracks(...)", tracks);
            // Active is true when there are no tracks or a track of type 2 is selected.
            owner.active = tracks.isEmpty() || tracks.isTypeSelected(2);
        }
        // One retry with software decoding for the listed error codes
        if (kind.equals("tv")
                && events.contains(10)
                && !owner.wide) {
            Collection<Integer> codes = PlayerController.errorCodes;
            PlaybackException playbackException = player.getPlayerError();
            Integer num = playbackException != null ? Integer.valueOf(playbackException.errorCode) : null;
            q0.e.e("<this>", codes);
            if (codes.contains(num)) {
                Log.w("MoMedia", "video decoder failed; retrying in software",
                        player.getPlayerError());
                owner.retries++;
                owner.wide = true;
                // The same player is prepared again, and the return skips the layout update for
                // this batch.
                player.prepare();
                return;
            }
        }
        if (kind.equals("tv")
                && events.contains(25)) {
            owner.getClass();
            VideoSize videoSize = player.getVideoSize();
            q0.e.d("getVideoSize(...)", videoSize);
            if (videoSize.width > 0 && videoSize.height > 0) {
                float ratio = (float) videoSize.width / videoSize.height;
                float correctedRatio = videoSize.pixelWidthHeightRatio * ratio;
                Set set = PlayerController.errorCodes;
                // The pixel ratio is ignored when it gives an implausible shape but the frame itself looks right
                boolean ignorePixelRatio = false;
                // For 1440x1080 with pixel ratio 1.333, the frame ratio 1.333 corrects to 1.778,
                // which is in range, so nothing is set here. For 1920x1080 with pixel ratio 2.0,
                // the correction gives 3.556, which is out of range while 1.778 is in range, so
                // the frame is set to 1.778.
                if (!(correctedRatio >= 1.2f && correctedRatio <= 2.4f)) {
                    if (ratio >= 1.2f && ratio <= 2.4f) {
                        ignorePixelRatio = true;
                    }
                }
                if (ignorePixelRatio) {
                    AspectRatioFrameLayout aspectRatioFrameLayout = owner.contentFrame;
                    if (aspectRatioFrameLayout != null) {
                        aspectRatioFrameLayout.setAspectRatio(ratio);
                    }
                }
                Log.d("MoMedia", "picture " + videoSize.width + "x" + videoSize.height + " pixel ratio " + videoSize.pixelWidthHeightRatio + (ignorePixelRatio ? String.format(" (ignored: would be %.2f:1)", Arrays.copyOf(new Object[]{Float.valueOf(correctedRatio)}, 1)) : ""));
            }
        }
        // Any event in this set relayouts the owner first and then notifies its listener.
        if (events.containsAny(7, 4, 5, 10, 2)) {
            owner.updateLayout();
            owner.listener.a();
        }
    }
}
