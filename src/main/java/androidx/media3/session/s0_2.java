/*
 * Runnable that forwards a MediaSessionImpl, a ControllerInfo and a Runnable to one of two static
 * MediaSessionImpl methods when run.
 */
package androidx.media3.session;

public final class s0_2 implements Runnable {
    /**
     * Set only by the constructors: 0 makes run call MediaSessionImpl.v, any other value makes it
     * call MediaSessionImpl.A.
     */
    public final int a;
    public final MediaSession.ControllerInfo c;
    public final Runnable d;
    public final MediaSessionImpl b;

    public s0_2(MediaSessionImpl mediaSessionImpl, Runnable runnable, MediaSession.ControllerInfo controllerInfo) {
        this.a = 0;
        this.b = mediaSessionImpl;
        this.d = runnable;
        this.c = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                MediaSessionImpl.v(this.b, this.c, this.d);
                return;
            default:
                MediaSessionImpl.A(this.b, this.c, this.d);
                return;
        }
    }

    /**
     * The argument order, controller before runnable, is what selects the A path.
     */
    public s0_2(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, Runnable runnable) {
        this.a = 1;
        this.b = mediaSessionImpl;
        this.c = controllerInfo;
        this.d = runnable;
    }
}
