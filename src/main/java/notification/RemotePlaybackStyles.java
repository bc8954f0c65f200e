/*
 * Adds the remote-playback device chip (API 34) to a media notification style.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;

public final class RemotePlaybackStyles {
    private RemotePlaybackStyles() {
    }

    /** Sets the device name, icon and chip intent on the style only when enabled is true. */
    public static Notification.MediaStyle withRemotePlayback(Notification.MediaStyle style, CharSequence deviceName,
            int iconResource, PendingIntent chipIntent, boolean enabled) {
        if (enabled) style.setRemotePlaybackInfo(deviceName, iconResource, chipIntent);
        return style;
    }
}
