/*
 * Carries one PlaybackParameters value to three kinds of receivers: a PlayerWrapper through
 * MediaSessionStub.Y, a Player.Listener through MediaControllerImplBase, and a ControllerCb
 * through MediaSessionImpl.PlayerListener.h.
 */
package androidx.media3.session;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class x_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    /**
     * Only the listener path reads this: 0 calls MediaControllerImplBase.N and anything else calls
     * b0. accept and run behave the same for every value.
     */
    public final int a;
    public final PlaybackParameters b;

    public x_2(int i, PlaybackParameters playbackParameters) {
        this.a = i;
        this.b = playbackParameters;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // The argument must be a PlayerWrapper; anything else fails the cast.
        MediaSessionStub.Y(this.b, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.N(this.b, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.b0(this.b, (Player.Listener) obj);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.h(this.b, controllerCb, i);
    }
}
