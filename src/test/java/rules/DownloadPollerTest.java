/*
 * Tests one poll of the update download at a time, without running the poll loop. The handler
 * records the delay of each repost instead of queueing it, and each poll first sets the shadow
 * download's status and byte counts. Running downloads report whole percentages and repost after
 * 400 ms, finished ones install or report failure and stop, and once the activity is gone a poll
 * does nothing.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import app.bridge.DownloadPoller;
import host.AppHarness;
import host.RecordingWebView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/** Each poll of the update download reports progress, installs, or gives up; only unfinished ones poll again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadPollerTest {
    /**
     * Uses the closed-port weather url so startup makes no network call.
     */
    private final AppHarness harness = AppHarness.start(PlaylistRulesTest.OFFLINE);
    /** Delays of the posts the poller makes; they are noted, not run. */
    private final List<Long> reposts = new ArrayList<>();
    /**
     * Overriding sendMessageAtTime catches post and postDelayed alike, since both end there;
     * returning true tells the poller the post was accepted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            // Turns the absolute uptime back into a delay, so a 400 ms post records 400.
            reposts.add(uptimeMillis - SystemClock.uptimeMillis());
            return true;
        }
    };
    private final DownloadManager dm = (DownloadManager) harness.app.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * The file the poller installs from, in the activity's app-specific external files directory.
     */
    private final File apk = new File(harness.activity.getExternalFilesDir(null), "update.apk");
    private final DownloadPoller poller = new DownloadPoller(harness.activity, handler, dm, apk);
    private ShadowRequest download;

    @After
    public void end() {
        if (!harness.activity.isDestroyed()) harness.kill(); // the media session id may exist once per process
    }

    /** Sets the download's state, polls once and returns the scripts the poll ran. */
    private List<String> poll(int status, long soFar, long total) {
        download.setStatus(status);
        download.setBytesSoFar(soFar);
        download.setTotalSize(total);
        reposts.clear();
        // Counts the events before the poll so only the scripts this poll ran are returned.
        int before = harness.events().size();
        poller.run();
        return harness.events().subList(before, harness.events().size());
    }

    private void enqueue() {
        // Robolectric's download manager only records the request; nothing is fetched from this
        // address.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/x.apk")).setDestinationUri(Uri.fromFile(apk)));
        // Stores the id on the activity, where the test expects the poller to look for it.
        harness.activity.downloadId = id;
        download = shadowOf(shadowOf(dm).getRequest(id));
    }

    @Test
    public void unfinishedDownloadsReportAndPollAgain() {
        enqueue();
        // With a total of 0 no percentage can be formed, so nothing is reported, but the poll
        // still repeats after 400 ms.
        assertEquals(List.of(), poll(DownloadManager.STATUS_RUNNING, 0, 0));
        assertEquals(List.of(400L), reposts);
        // 250 of 1000 bytes gives progress 25.
        assertEquals(List.of("JS window.MoUpdate&&MoUpdate.progress(25);"), poll(DownloadManager.STATUS_RUNNING, 250, 1000));
        assertEquals(List.of(400L), reposts);
    }

    @Test
    public void finishedDownloadsInstallOrFailAndStop() {
        enqueue();
        // Success reports 100, starts the installer and posts nothing more.
        assertEquals(List.of("JS window.MoUpdate&&MoUpdate.progress(100);"), poll(DownloadManager.STATUS_SUCCESSFUL, 1000, 1000));
        assertEquals(List.of(), reposts);
        Intent install = shadowOf(harness.app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package is handed over as a content uri from the file provider with read permission
        // granted, not as a file uri.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.mo.client.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Failure reports the failed call and also stops polling.
        assertEquals(List.of("JS window.MoUpdate&&MoUpdate.failed();"), poll(DownloadManager.STATUS_FAILED, 10, 1000));
        assertEquals(List.of(), reposts);

        // After the activity is killed, a poll, even of a running download, neither reports nor
        // reposts, so the loop ends.
        harness.kill();
        assertEquals(List.of(), poll(DownloadManager.STATUS_RUNNING, 500, 1000));
        assertEquals(List.of(), reposts);
    }
}
