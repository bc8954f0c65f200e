package concurrent;

/** A plain worker thread for one piece of background work. */
public final class BackgroundThread extends Thread {
    public BackgroundThread(Runnable work) {
        super(work);
    }
}
