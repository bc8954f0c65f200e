/*
 * Sends the diagnostics report (health states, log entries, app version) to the diagnostics server
 * setting, on a background thread, then shows the outcome on the page with DiagResultTask kind 1.
 */
package app.bridge;

import com.mo.client.R;
import com.mo.client.ui.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import report.HealthLog;

public final class ActivityTask implements Runnable {
    public final JsBridge bridge;
    public final MainActivity activity;

    public ActivityTask(JsBridge bridge, MainActivity activity) {
        this.bridge = bridge;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Stays false unless a 2xx response arrives, so every failure path still reports an
        // outcome.
        boolean ok = false;
        try {
            // The request body is the health snapshot plus the package name and version code, sent
            // as UTF-8 JSON.
            byte[] body = HealthLog.INSTANCE.snapshot().put("app", activity.getPackageName())
                    .put("version", activity.versionCode()).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(activity.setting("diag_url", R.string.diag_url)).openConnection();
            connection.setConnectTimeout(8000);
            // Both eight-second limits keep this background thread from waiting without end on
            // connect or read.
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only the status code is read, and the response body is ignored.
            int code = connection.getResponseCode();
            connection.disconnect();
            // For example, 204 counts as success, while 302 or 500 do not.
            ok = code >= 200 && code < 300;
        } catch (Exception e) {
            HealthLog.INSTANCE.log("warn", "diag", "report: " + e);
        }
        // Posted to the UI thread whether the send succeeded or threw.
        activity.runOnUiThread(new DiagResultTask(1, activity, ok));
    }
}
