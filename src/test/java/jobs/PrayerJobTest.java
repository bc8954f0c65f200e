/*
 * Covers the Prayer page. The page receives each prayer's time as two-digit hours and minutes next
 * to its label, plus a percent width. Its adhan action switches the button label between playing
 * and stopped, and the label also resets by itself when the sound ends.
 */
package jobs;

import static org.junit.Assert.assertTrue;

import host.AppHarness;
import host.AppTest;

import java.util.Map;

import org.junit.Test;

public class PrayerJobTest extends AppTest {
    @Test
    public void prayerPageShowsTheTimesAndTheAdhanButtonSwitchesBothWays() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        harness.open("Prayer.html");
        assertTrue(harness.events().stream().anyMatch(e -> e.matches("(?s).*\"fajr\":\"\\d\\d:\\d\\d\",\"fajr-ar\":\"الفجر\".*"
                + "\"isha\":\"\\d\\d:\\d\\d\",\"isha-ar\":\"العشاء\".*width='\\d+%'.*")));
        harness.call("action", "adhan");
        assertTrue(harness.lastEvent().contains("'STOP ADHAN'"));
        // The capitalised action name switches the button back as well.
        harness.call("action", "Adhan");
        assertTrue(harness.lastEvent().contains("'PLAY ADHAN NOW'"));
        harness.call("action", "adhan");
        // The shadow media player reports every source as 3000 ms long. After 3500 ms the adhan
        // has ended, and the button must show play again.
        harness.advance(3500);
        assertTrue(harness.lastEvent().contains("'PLAY ADHAN NOW'"));
    }
}
