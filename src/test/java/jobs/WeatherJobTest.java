/*
 * Drives the weather page through the harness with a local forecast stub. A location fix given on
 * the navigation page decides which place is fetched, the home and weather pages are filled by
 * script, and once the stub stops the last kept reply is shown again. With no reachable server and
 * nothing kept, the pages show the default place as offline.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppHarness;
import host.AppTest;
import host.Stub;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class WeatherJobTest extends AppTest {
    /** The fill values of the newest script run on the weather page: {whead, temp, first hourly label}. */
    private static String[] weather(AppHarness harness) {
        List<String> events = harness.events();
        // Walks from the newest event back, so a later fill wins over earlier ones.
        for (int i = events.size() - 1; i >= 0; i--) {
            // Group 3 is optional, so it is null when the hourly list is empty or its first item
            // carries no t label.
            Matcher m = Pattern.compile("\"whead\":\"([^\"]*)\",\"temp\":\"([^\"]*)\".*\"hourly\":\\[(?:\\{\"t\":\"([^\"]*)\")?").matcher(events.get(i));
            if (m.find()) return new String[]{m.group(1), m.group(2), m.group(3)};
        }
        throw new AssertionError("no weather filled");
    }

    /**
     * Opens the navigation page first, then delivers the fix while it is shown; the two -1 values
     * are passed through as given.
     */
    private static void goTo(AppHarness harness, double lat, double lng) {
        harness.open("Nav.html");
        harness.fix(lat, lng, -1, -1);
    }

    @Test
    public void eachPlaceGetsItsForecastAndTheKeptReplyShowsWhenTheServerIsDown() throws Exception {
        Stub stub = new Stub(Stub.freePort()).start();
        try {
            AppHarness harness = AppHarness.start(stub.settings());
            harness.grantLocation();
            goTo(harness, 25.2048, 55.2708);
            harness.open("Weather.html");
            String[] dubai = weather(harness);
            assertTrue(dubai[0], dubai[0].startsWith("25.20°N 55.27°E · UPDATED "));
            // A fresh reply labels its first hourly slot NOW.
            assertEquals("NOW", dubai[2]);
            goTo(harness, 59.9139, 10.7522);
            harness.open("Main.html");
            assertTrue(harness.events().stream().anyMatch(e -> e.contains("\"wx-place\":\"59.91°N 10.75°E\"")));
            harness.open("Weather.html");
            String[] oslo = weather(harness);
            assertTrue(oslo[0].startsWith("59.91°N 10.75°E · UPDATED "));
            // Each place is fetched on its own, so Oslo's temperature differs from Dubai's.
            assertTrue(!oslo[1].equals(dubai[1]));
            // With the stub down, the page falls back to the kept Oslo reply: the same header, but
            // hourly slots labelled by clock hour instead of NOW.
            stub.stop();
            harness.open("Weather.html");
            String[] kept = weather(harness);
            assertEquals(oslo[0], kept[0]);
            assertTrue(kept[2], kept[2].matches("\\d\\d:00"));
        } finally {
            // Stops the stub even when an assertion failed before the earlier stop.
            stub.stop();
        }
    }

    @Test
    public void withNoServerAndNoKeptReplyThePagesShowOffline() {
        // The forecast url points at local port 9, where the test expects no server, so no reply
        // is fetched or kept.
        AppHarness harness = AppHarness.start(Map.of("weather_url", "http://127.0.0.1:9/v1/forecast"));
        harness.open("Weather.html");
        String[] offline = weather(harness);
        // Without a fix the default coordinates are shown, and the temperature falls back to an en
        // dash.
        assertEquals("25.20°N 55.27°E · OFFLINE · OPEN-METEO", offline[0]);
        assertEquals("\u2013", offline[1]);
        assertTrue(harness.events().stream().anyMatch(e -> e.contains("\"wx-cond\":\"Offline\"")));
    }
}
