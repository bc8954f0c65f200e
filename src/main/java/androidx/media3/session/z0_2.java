/*
 * Carries an int and a boolean either to a PlayerWrapper through MediaSessionStub.q or to a
 * ControllerCb through one of two PlayerListener methods.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class z0_2 implements MediaSessionImpl.RemoteControllerTask, Consumer {
    /**
     * The two-argument constructor sets this to 0; the three-argument one takes it as given. Any
     * nonzero value makes run call k instead of u.
     */
    public final int a;
    public final boolean b;
    public final int c;

    public z0_2(int index, boolean enabled) {
        this.a = 0;
        this.c = index;
        this.b = enabled;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        MediaSessionStub.q(this.b, this.c, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) {
        switch (this.a) {
            case 0:
                MediaSessionImpl.PlayerListener.u(this.c, this.b, controllerCb, i);
                return;
            default:
                boolean z = this.b;
                MediaSessionImpl.PlayerListener.k(this.c, z, controllerCb, i);
                return;
        }
    }

    /**
     * Fills the same fields as the first constructor, but takes the boolean first and an explicit
     * selector.
     */
    public z0_2(boolean enabled, int index, int kind) {
        this.a = kind;
        this.b = enabled;
        this.c = index;
    }
}
