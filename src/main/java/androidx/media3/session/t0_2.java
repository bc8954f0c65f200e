/*
 * Holds a SessionCommand and its Bundle so that one object can serve either as a session task or
 * as a task for a connected controller.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final class t0_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    /**
     * Chooses the controller-task target only: 0 calls MediaSessionImpl.g and anything else calls
     * MediaSessionImpl.q. The session-task path ignores it and always calls MediaSessionStub.n0.
     */
    public final int a;
    public final SessionCommand b;
    public final Bundle c;

    public t0_2(int i, SessionCommand sessionCommand, Bundle bundle) {
        this.a = i;
        this.b = sessionCommand;
        this.c = bundle;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Returns whatever n0 produces, unchanged.
        return MediaSessionStub.n0(this.b, this.c, mediaSessionImpl, controllerInfo, i);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        switch (this.a) {
            case 0:
                MediaSessionImpl.g(this.b, this.c, controllerCb, i);
                return;
            default:
                MediaSessionImpl.q(this.b, this.c, controllerCb, i);
                return;
        }
    }
}
