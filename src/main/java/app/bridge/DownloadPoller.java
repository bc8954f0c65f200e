/*
 * Mode 0 watches the download whose id is
 * activity.downloadId. Each run queries DownloadManager once and, while the download is unfinished
 * or unreadable, reposts the same instance on the handler after 400 ms, making a self-renewing
 * loop. The loop ends on success, on failure, or once the activity is destroyed.
 */
package app.bridge;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;

import com.mo.client.ui.MainActivity;

import java.io.File;

import report.HealthLog;

public final class DownloadPoller implements Runnable {
    public final int mode;
    public final Object file;
    public final Object target;
    public final Object handler;
    public final Object manager;

    public DownloadPoller(MainActivity activity, Handler handler, DownloadManager dm, File dest) {
        this.mode = 0;
        this.target = activity;
        this.handler = handler;
        this.manager = dm;
        this.file = dest;
    }

    @Override
    public final void run() {
        Object manager = this.manager;
        Object handler = this.handler;
        Object file = this.file;
        Object target = this.target;

        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                // A destroyed activity ends the chain, because nothing reposts this runnable.
                if (activity.isDestroyed()) {
                    return;
                }
                DownloadManager downloadManager = (DownloadManager) manager;
                File downloadFile = (File) file;
                // Poll again while the download is pending or running, or when it could not be queried.
                boolean pollAgain = false;
                // Set once the download has succeeded or failed; a later error does not poll again.
                boolean ended = false;
                try {
                    // Only the id activity.downloadId is queried; the constructor's file is used
                    // only for installing.
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(activity.downloadId));
                    if (cursor == null) {
                        pollAgain = true;
                    } else {
                        Throwable primary = null;
                        try {
                            if (cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                long sofar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                                long total = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    // Success reports 100 and starts installing downloadFile, and
                                    // no further poll is scheduled.
                                    ended = true;
                                    activity.updateProgress(100);
                                    activity.installApk(downloadFile);
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    ended = true;
                                    activity.updateFailed();
                                } else {
                                    // Progress is an integer percent of the known size, so
                                    // 2,500,000 of 10,000,000 bytes gives 25. A total of 0 or less
                                    // skips the report but keeps polling.
                                    if (total > 0) {
                                        int percent = (int) (sofar * 100 / total);
                                        activity.updateProgress(percent);
                                    }
                                    pollAgain = true;
                                }
                            } else {
                                // An empty cursor is retried on the next poll.
                                pollAgain = true;
                            }
                        } catch (Throwable error) {
                            primary = error;
                            throw error;
                        } finally {
                            // Runs on every path, with the cursor and any exception thrown while
                            // reading it.
                            io.CloseableUtils.closeFinally(cursor, primary);
                        }
                    }
                } catch (Throwable failure) {
                    // An exception while querying schedules another poll; one from installApk or
                    // updateFailed, after the download ended, is logged and ends the loop.
                    HealthLog.INSTANCE.log("warn", "update", "poll: " + failure);
                    pollAgain = !ended;
                }
                if (pollAgain) {
                    ((Handler) handler).postDelayed(this, 400L);
                }
                break;
            }
        }
    }
}
