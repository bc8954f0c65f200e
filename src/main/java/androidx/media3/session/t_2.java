/*
 * Passes one AudioAttributes value on: as a ListenerSet event each Player.Listener gets it through
 * MediaControllerImplBase.b1, and as a controller task each ControllerCb, with its int, gets it
 * through MediaSessionImpl.PlayerListener.f.
 */
package androidx.media3.session;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class t_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    public final AudioAttributes a;

    public t_2(AudioAttributes audioAttributes) {
        this.a = audioAttributes;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        MediaControllerImplBase.b1(this.a, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.f(this.a, controllerCb, i);
    }
}
