/*
 * Covers the diagnostics log end to end. A page message goes through the bridge, shows in the
 * diagnostics view and is sent to the stub, whose /diag path returns what it received. A send with
 * the stub down is reported as failed. Log entries must also survive a process restart, trimmed to
 * the newest 200 with unbroken sequence numbers.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppHarness;
import host.AppTest;
import host.Stub;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import report.HealthLog;

public class DiagJobTest extends AppTest {
    @Test
    public void pageMessagesShowInDiagnosticsAndTheReportReachesTheServer() throws Exception {
        // A free port keeps this stub apart from the 8098 default.
        Stub stub = new Stub(Stub.freePort()).start();
        try {
            AppHarness harness = AppHarness.start(stub.settings());
            harness.call("logJs", "boom at line 3");
            harness.call("openDiag");
            assertTrue(harness.lastEvent().contains("MoDiag.show("));
            // The entry's text is a page name, a colon and the logged message.
            assertTrue(harness.lastEvent().contains("\"msg\":\"Main.html: boom at line 3\""));
            assertTrue(harness.lastEvent().contains("\"prayer\":\"ok\""));
            harness.call("sendDiagNow");
            assertEquals("JS window.MoDiag&&MoDiag.result(true);", harness.lastEvent());
            // A GET on the stub's /diag returns the reports it has received as JSON.
            try (InputStream in = new URL(stub.url("/diag")).openStream()) {
                JSONObject held = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                assertTrue(held.getJSONArray("reports").getJSONObject(0).getJSONArray("entries").toString().contains("boom at line 3"));
            }
            // With the stub down, the same send must report false to the page. The stop in finally
            // then does nothing.
            stub.stop();
            harness.call("sendDiagNow");
            assertEquals("JS window.MoDiag&&MoDiag.result(false);", harness.lastEvent());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void theNewest200EntriesSurviveARestartAndTheSequenceGoesOn() throws Exception {
        AppHarness harness = AppHarness.start(java.util.Map.of());
        // 250 entries are logged, 50 more than the 200 that survive.
        for (int i = 0; i < 250; i++) HealthLog.INSTANCE.log("info", "test", "entry " + i);
        long lastSeq = HealthLog.INSTANCE.getLastSeq();
        harness.kill();
        // launch sets lastSeq to 0, so the numbering seen after this comes from the app's saved
        // log.
        harness.launch();
        JSONArray saved = new JSONArray(HealthLog.INSTANCE.getEntries());
        assertEquals(200, saved.length());
        for (int i = 1; i < saved.length(); i++) {
            long seq = saved.getJSONObject(i).getLong("seq");
            assertEquals(saved.getJSONObject(i - 1).getLong("seq") + 1, seq);
            // The first number after the old lastSeq must be the relaunch's "session start" entry.
            // This shows that numbering continues instead of starting again.
            if (seq == lastSeq + 1) assertEquals("session start", saved.getJSONObject(i).getString("msg"));
        }
        // The oldest kept entry predates the restart, so old entries were trimmed and not dropped
        // wholesale.
        assertTrue(saved.getJSONObject(0).getLong("seq") <= lastSeq);
    }
}
