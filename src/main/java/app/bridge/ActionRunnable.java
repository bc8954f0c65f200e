/*
 * Page actions posted to the UI thread by JsBridge: 6 downloads the pending update's apk with
 * DownloadManager and polls it with DownloadPoller, 7 opens the diagnostics view over the page.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mo.client.ui.MainActivity;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import kotlin.io.TextStreamsKt;
import report.HealthLog;
import update.UpdateInfo;

public final class ActionRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActionRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            // Each kind does its own work, and any other kind value leaves run doing nothing.
            if (kind == 6) {
                UpdateInfo info = activity.pendingUpdate;
                // Without a pending update there is nothing to download, and updateFailed is not
                // called.
                if (info == null) return;
                File dest = new File(activity.getExternalFilesDir(null), "update.apk");
                // Removes any apk left at this path by an earlier attempt before the new download
                // is written to the same file.
                dest.delete();
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // The id of the enqueued download is kept on the activity, and the request names
                // the download after the update's version.
                activity.downloadId = manager.enqueue(new DownloadManager.Request(Uri.parse(info.apkUrl))
                        .setTitle(info.versionName).setDestinationUri(Uri.fromFile(dest)));
                Handler handler = new Handler(Looper.getMainLooper());
                // The poller is posted to the main thread with this same handler, the manager and
                // the destination file.
                handler.post(new DownloadPoller(activity, handler, manager, dest));
            } else if (kind == 7) {
                String script;
                try (Reader reader = new InputStreamReader(activity.getAssets().open("ui/diag.js"), StandardCharsets.UTF_8)) {
                    script = TextStreamsKt.readText(reader);
                }
                String data = HealthLog.INSTANCE.snapshot().put("version", activity.versionName()).toString();
                // The MoDiag guard skips the call when the script defined no MoDiag, and data goes
                // in as a JSON object literal argument.
                activity.web.evaluateJavascript(script + "\n;window.MoDiag&&MoDiag.show(" + data + ");", null);
            }
        } catch (Exception e) {
            HealthLog.INSTANCE.log("warn", "action", kind + ": " + e);
            // Failures of either kind are logged, for example as "6: <exception>", and only the
            // download kind also tells the activity that the update failed.
            if (kind == 6) activity.updateFailed();
        }
    }
}
