/*
 * Starts the app with no setting overrides and checks the launch path: the first recorded intent
 * opens the main activity, which loads the bundled home page, fills it by script with the date and
 * a greeting, and requests permissions.
 */
package jobs;

import static org.junit.Assert.assertTrue;

import host.AppHarness;
import host.AppTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StartJobTest extends AppTest {
    @Test
    public void splashOpensMainWhichLoadsAndFillsTheHomePage() {
        // The recorded lines are static and outlive earlier starts, so they are cleared first to
        // make index 0 this start's first intent.
        AppHarness.lines.clear();
        AppHarness harness = AppHarness.start(Map.of());
        assertTrue(AppHarness.lines.get(0).startsWith("INTENT null .ui.MainActivity"));
        List<String> events = harness.events();
        assertTrue(events.contains("LOAD file:///android_asset/ui/Main.html"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("JS ") && e.contains("\"date\":") && e.contains("'Good ")));
        assertTrue(AppHarness.lines.stream().anyMatch(l -> l.startsWith("INTENT android.content.pm.action.REQUEST_PERMISSIONS")));
    }
}
