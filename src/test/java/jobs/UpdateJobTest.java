/*
 * Runs the update flow against a local stub that serves a version description and the package. A
 * newer version reaches the page as a prompt script, is downloaded with progress calls, and is
 * handed to the installer, and a bad download is reported as failed. A version that is not newer,
 * or any offer after the user deferred, shows no prompt.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.AppHarness;
import host.AppTest;
import host.Stub;

import java.util.List;

import org.junit.Test;

public class UpdateJobTest extends AppTest {
    /**
     * True once any script run so far has called the update prompt.
     */
    private static boolean shown(AppHarness harness) {
        return harness.events().stream().anyMatch(e -> e.contains("MoUpdate.show("));
    }

    @Test
    public void newerVersionIsOfferedDownloadedWithProgressAndInstalled() throws Exception {
        // The stub advertises version code 2 with two notes joined by '|', which reach the page as
        // a two-item list.
        Stub stub = new Stub(Stub.freePort()).start("--version-code", "2", "--version-name", "1.1", "--notes", "Faster|Fixes");
        try {
            AppHarness harness = AppHarness.start(stub.settings());
            assertTrue(harness.events().stream().anyMatch(e ->
                    e.endsWith("MoUpdate.show({\"versionName\":\"1.1\",\"notes\":[\"Faster\",\"Fixes\"],\"mandatory\":false});")));
            // Cleared so the first line recorded after updateNow is the download request.
            AppHarness.lines.clear();
            harness.call("updateNow");
            assertTrue(AppHarness.lines.toString(), AppHarness.lines.get(0).startsWith("DOWNLOAD " + stub.url("/app.apk") + " -> "));
            // Reported progress passes straight to the page, and at 100 the package is opened
            // through the file provider with the new-task and grant-read-uri flags set.
            harness.download(25);
            harness.download(100);
            List<String> events = harness.events();
            assertTrue(events.contains("JS window.MoUpdate&&MoUpdate.progress(25);"));
            assertTrue(events.contains("JS window.MoUpdate&&MoUpdate.progress(100);"));
            assertTrue(AppHarness.lines.contains("INTENT android.intent.action.VIEW  content://com.mo.client.fileprovider/updates/update.apk"
                    + " application/vnd.android.package-archive flags=0x10000001"));
            harness.call("updateNow");
            // A second attempt whose download reports -1 ends with the page's failed call as the
            // very last script.
            harness.download(-1);
            assertEquals("JS window.MoUpdate&&MoUpdate.failed();", harness.lastEvent());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void currentVersionOrLaterShowsNoPrompt() throws Exception {
        // The stub advertises version code 1, which the test expects to show no prompt.
        Stub stub = new Stub(Stub.freePort()).start("--version-code", "1");
        try {
            AppHarness harness = AppHarness.start(stub.settings());
            assertFalse(shown(harness));
            // After updateLater, even an offer of version 5 posted straight to the UI thread shows
            // no prompt.
            harness.call("updateLater");
            harness.activity.runOnUiThread(new dispatch.ActionRunnable(harness.activity,
                    new update.UpdateInfo(5, "5.0", stub.url("/app.apk"), List.of(), false), 9));
            // Lets the posted runnable and any work it schedules run before checking.
            harness.settle();
            assertFalse(shown(harness));
        } finally {
            stub.stop();
        }
    }
}
