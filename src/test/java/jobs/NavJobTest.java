/*
 * Covers location on the Nav page. No position reaches the page until permission is granted. Each
 * GPS fix is then sent as an onLocation script, and scripts stop once another page is open. The
 * last fix is saved and returned by the bridge after a relaunch, even with location turned off.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import host.AppHarness;
import host.AppTest;

import java.util.Map;

import org.junit.Test;

public class NavJobTest extends AppTest {
    @Test
    public void navPageFollowsTheFixesAfterTheGrantAndARestartUsesTheSavedPosition() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.open("Nav.html");
        // Before the grant, no position may reach the page.
        assertFalse(harness.events().stream().anyMatch(e -> e.contains("MoNav.onLocation")));
        harness.grantLocation();
        // The grant sends a position at once. Speed and bearing are not known, so they are -1.0.
        assertTrue(harness.events().contains("JS window.MoNav&&MoNav.onLocation(25.2048,55.2708,-1.0,-1.0);"));
        harness.fix(48.137, 11.576, 13.5f, 270f);
        // Speed and bearing of -1 are left off the fix, and the page receives -1.0 for both.
        harness.fix(48.138, 11.577, -1, -1);
        assertTrue(harness.events().contains("JS window.MoNav&&MoNav.onLocation(48.137,11.576,13.5,270.0);"));
        assertTrue(harness.events().contains("JS window.MoNav&&MoNav.onLocation(48.138,11.577,-1.0,-1.0);"));
        harness.open("Main.html");
        int before = harness.events().size();
        harness.fix(1, 2, -1, -1);
        // Only events after the count are checked, because the Nav page's earlier calls are still
        // in the list.
        assertFalse(harness.events().subList(before, harness.events().size()).stream().anyMatch(e -> e.contains("MoNav")));
        harness.kill();
        LocationManager lm = (LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, the relaunched app can only answer from the position it saved.
        org.robolectric.Shadows.shadowOf(lm).setLocationEnabled(false);
        harness.launch();
        assertEquals("{\"lat\":48.138,\"lng\":11.577}", harness.call("location"));
    }
}
