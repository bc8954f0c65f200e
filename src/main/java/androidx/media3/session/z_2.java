/*
 * Carries one MediaMetadata value to a PlayerWrapper through MediaSessionStub.c, to a
 * Player.Listener through MediaControllerImplBase.D0, or to a ControllerCb through a
 * PlayerListener method.
 */
package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class z_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    /**
     * Affects only run: 1 calls PlayerListener.g, and every other value, 0 included, calls
     * PlayerListener.v. accept and invoke ignore it.
     */
    public final int a;
    public final MediaMetadata b;

    public z_2(int i, MediaMetadata mediaMetadata) {
        this.a = i;
        this.b = mediaMetadata;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // The argument must be a PlayerWrapper.
        MediaSessionStub.c(this.b, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        // The argument must be a Player.Listener.
        MediaControllerImplBase.D0(this.b, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        switch (this.a) {
            case 1:
                MediaSessionImpl.PlayerListener.g(this.b, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.v(this.b, controllerCb, i);
                return;
        }
    }
}
