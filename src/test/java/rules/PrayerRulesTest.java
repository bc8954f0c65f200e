/*
 * Checks the next-prayer countdown and the calculator. Each countdown case shifts the default
 * zone, and the longitude with it, so the real clock reads a chosen number of minutes before a
 * prayer. The countdown then names that prayer, formats the wait, and gives the share of the
 * interval since the previous prayer. The last case checks one computed day against known sun
 * times.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.CountdownInfo;
import app.bridge.GeoPoint;
import com.mo.client.ui.MainActivity;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Function;
import media.PrayerCalculator;
import media.PrayerTimes;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The next prayer and the time left. prayerCountdown reads the real clock and the default zone, so
 * each case sets a zone whose clock shows the wanted time, at the longitude whose solar time it is.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerRulesTest {
    /**
     * Captured before any test changes the default zone, and restored after each test.
     */
    private final TimeZone saved = TimeZone.getDefault();
    /**
     * Built but not created, since prayerCountdown is called directly.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    /**
     * The targeted prayer's time in hours, set by minutesBefore; it exceeds 24 when the prayer
     * falls on a later day.
     */
    private double at;

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void beforeFajrTheWaitRunsFromYesterdaysIsha() {
        double lng = minutesBefore(PrayerTimes::getFajr, 0, 175);
        CountdownInfo next = activity.prayerCountdown(new GeoPoint(0, lng));
        PrayerTimes t = next.entry;
        assertEquals("fajr", next.nextKey);
        assertEquals(clock(t.getFajr()), next.title);
        assertEquals("2h 55m", next.countdown);
        double isha = t.getIsha() - 24;
        // delaySeconds is the share of the wait already past, measured from yesterday's isha,
        // taken as isha minus 24 hours, up to fajr.
        assertEquals((at - 175 / 60.0 - isha) / (t.getFajr() - isha), next.delaySeconds, 0.001);
    }

    @Test
    public void anHourLeftIsShownInHoursAndLessInMinutes() {
        // Exactly 60 minutes shows hours with padded minutes; 30 shows minutes alone.
        assertEquals("1h 00m", activity.prayerCountdown(new GeoPoint(0, minutesBefore(PrayerTimes::getAsr, 0, 60))).countdown);
        CountdownInfo next = activity.prayerCountdown(new GeoPoint(0, minutesBefore(PrayerTimes::getAsr, 0, 30)));
        PrayerTimes t = next.entry;
        assertEquals("asr", next.nextKey);
        assertEquals(clock(t.getAsr()), next.title);
        assertEquals("30m", next.countdown);
        assertEquals((at - 0.5 - t.getDhuhr()) / (t.getAsr() - t.getDhuhr()), next.delaySeconds, 0.001);
    }

    @Test
    public void afterIshaTheNextIsTomorrowsFajr() {
        // days is 1, so at holds tomorrow's fajr plus 24, and the wait runs from today's isha.
        double lng = minutesBefore(PrayerTimes::getFajr, 1, 400); // about 22:15
        CountdownInfo next = activity.prayerCountdown(new GeoPoint(0, lng));
        double isha = next.entry.getIsha();
        assertEquals("fajr", next.nextKey);
        assertEquals(clock(at - 24), next.title);
        assertEquals("6h 40m", next.countdown);
        assertEquals((at - 400 / 60.0 - isha) / (at - isha), next.delaySeconds, 0.001);
    }

    @Test
    public void meccaAtTheEquinoxMatchesTheSun() {
        // Mecca at UTC+3 on the equinox date given; noon and sunset must fall within four minutes
        // of 12:27 and 18:33.
        PrayerTimes t = PrayerCalculator.INSTANCE.calculate(new GregorianCalendar(2024, Calendar.MARCH, 20), 21.4225, 39.8262, 3.0);
        assertEquals(12 + 27 / 60.0, t.getDhuhr(), 4 / 60.0);
        assertEquals(18 + 33 / 60.0, t.getMaghrib(), 4 / 60.0);
        assertTrue(t.getFajr() < t.getDhuhr() && t.getDhuhr() < t.getAsr() && t.getAsr() < t.getMaghrib() && t.getMaghrib() < t.getIsha());
    }

    /**
     * Sets the zone's clock to minutes before the prayer of the day days ahead, keeps that prayer's
     * time (in today's hours) in at, returns the longitude. Only the first move is large.
     */
    private double minutesBefore(Function<PrayerTimes, Double> prayer, int days, int minutes) {
        // Zone offset in milliseconds; the zone and the longitude move together so local clock
        // time matches solar time.
        long offset = 0;
        for (int round = 0; round < 3; round++) { // the times move a little with longitude and date
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "Solar"));
            // 240,000 ms per degree, so an offset of 3,600,000 ms gives 15°.
            double lng = offset / 240_000.0; // 15 degrees an hour
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, days);
            // The calculator gets the longitude's own zone, lng / 15 hours, matching the zone just
            // set.
            at = prayer.apply(PrayerCalculator.INSTANCE.calculate(day, 0, lng, lng / 15)) + 24 * days;
            // Target time of day in ms minus the current local time of day; floorMod keeps the
            // latter between 0 and 86,400,000 even for negative offsets.
            long move = Math.round((at - minutes / 60.0) * 3.6e6) - Math.floorMod(System.currentTimeMillis() + offset, 86_400_000L);
            // Wraps the move into -12 h up to just under +12 h so the zone shifts the short way: a
            // move of +20 h becomes -4 h.
            offset += Math.floorMod(move + 43_200_000L, 86_400_000L) - 43_200_000L;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Solar"));
        // The longitude matching the final offset.
        return offset / 240_000.0;
    }

    /**
     * Rounds to whole minutes and wraps past midnight: 25.5 hours gives 1530 minutes and prints
     * 01:30.
     */
    private static String clock(double hours) {
        long minutes = Math.round(hours * 60);
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60 % 24, minutes % 60);
    }
}
