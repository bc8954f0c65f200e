/*
 * Pairs an object with a long so that it can run either as a session task or as a remote session
 * task on an IMediaSession.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.MediaItem;

public final class y_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionStub.SessionTask {
    public final long a;
    /**
     * Its type depends on the path used: the session task casts it to MediaItem and the remote
     * task casts it to MediaControllerImplBase, so calling the other path throws
     * ClassCastException.
     */
    public final Object b;

    public y_2(Object obj, long j) {
        this.b = obj;
        this.a = j;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        return MediaSessionStub.r((MediaItem) this.b, this.a, mediaSessionImpl, controllerInfo, i);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaControllerImplBase.K0((MediaControllerImplBase) this.b, this.a, iMediaSession, i);
    }
}
