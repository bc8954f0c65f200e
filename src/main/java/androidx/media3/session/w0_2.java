/*
 * Wraps one R.Y_2 value and an int selector so that a single object can run either as a session
 * task or as a task for a connected controller.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class w0_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    /**
     * The two paths read this differently. As a session task, 2 calls L, 3 calls u and anything
     * else calls D. As a controller task, 0 calls F and anything else calls MediaSessionImpl.a.
     */
    public final int a;
    public final R.Y_2 b;

    public w0_2(int i, R.Y_2 task) {
        this.a = i;
        this.b = task;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        switch (this.a) {
            case 2:
                return MediaSessionStub.L(this.b, mediaSessionImpl, controllerInfo, i);
            case 3:
                return MediaSessionStub.u(this.b, mediaSessionImpl, controllerInfo, i);
            default:
                // Selectors 0 and 1 both land here.
                return MediaSessionStub.D(this.b, mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        switch (this.a) {
            case 0:
                MediaSessionImpl.F(this.b, controllerCb, i);
                return;
            default:
                MediaSessionImpl.a(this.b, controllerCb, i);
                return;
        }
    }
}
