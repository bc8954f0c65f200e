/*
 * Builds the platform media notification style: which actions the collapsed view shows and which
 * media session the notification controls.
 */
package notification;

import android.app.Notification;
import android.media.session.MediaSession;

public final class MediaStyles {
    private MediaStyles() {
    }

    public static Notification.MediaStyle create() {
        return new Notification.MediaStyle();
    }

    public static Notification.MediaStyle fill(Notification.MediaStyle style, int[] compactViewIndices, MediaSession.Token token) {
        if (compactViewIndices != null) style.setShowActionsInCompactView(compactViewIndices);
        if (token != null) style.setMediaSession(token);
        return style;
    }

    public static void apply(Notification.Builder builder, Notification.MediaStyle style) {
        builder.setStyle(style);
    }
}
