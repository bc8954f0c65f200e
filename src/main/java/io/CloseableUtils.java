package io;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class CloseableUtils {
    private CloseableUtils() {
    }

    /** Closes the resource; a close failure is added to the pending one, if any. */
    public static void closeFinally(Closeable closeable, Throwable pending) {
        CloseableKt.closeFinally(closeable, pending);
    }
}
