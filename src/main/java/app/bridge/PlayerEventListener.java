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
    public final MediaController2 owner;
    public final String kind;

    public PlayerEventListener(MediaController2 owner, String kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
        lang.Preconditions.checkParameter("player", player);
        lang.Preconditions.checkParameter("events", events);
        String active = android.support.v4.media.session.b_2.a;
        String kind = this.kind;
        // A listener whose kind is not the active one does nothing, so only one kind drives the
        // shared MediaController2 at a time.
        if (!lang.Preconditions.areEqual(active, kind)) {
            return;
        }
        MediaController2 owner = this.owner;
        if (kind.equals("tv") && events.contains(2)) {
            Tracks tracks = player.getCurrentTracks();
            lang.Preconditions.checkExpression("getCurrentTracks(...)", tracks);
            // Active is true when there are no tracks or a track of type 2 is selected.
            owner.active = tracks.isEmpty() || tracks.isTypeSelected(2);
        }
        // One retry with software decoding for the listed error codes
        if (kind.equals("tv")
                && events.contains(10)
                && !owner.wide) {
            Collection<Integer> codes = MediaController2.retryCodes;
            PlaybackException playbackException = player.getPlayerError();
            Integer num = playbackException != null ? Integer.valueOf(playbackException.errorCode) : null;
            lang.Preconditions.checkParameter("<this>", codes);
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
            lang.Preconditions.checkExpression("getVideoSize(...)", videoSize);
            if (videoSize.width > 0 && videoSize.height > 0) {
                float ratio = (float) videoSize.width / videoSize.height;
                float correctedRatio = videoSize.pixelWidthHeightRatio * ratio;
                Set set = MediaController2.retryCodes;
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
            owner.listener.invoke();
        }
    }
}
