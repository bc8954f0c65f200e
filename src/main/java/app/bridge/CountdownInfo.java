/*
 * Bundles the values describing one prayer countdown into an immutable object.
 */
package app.bridge;

import lang.Preconditions;
import media.PrayerTimes;

/** The prayer entry, the next key, a title, the countdown text and a delay value. */
public final class CountdownInfo {
    public final PrayerTimes entry;
    public final String nextKey;
    public final String title;
    public final String countdown;
    public final double delaySeconds;

    public CountdownInfo(PrayerTimes prayerTimes, String nextKey, String title, String countdown,
            double delaySeconds) {
        // Only nextKey and countdown are checked for null; the entry and title may be null, and
        // delaySeconds is stored as given with no range check.
        Preconditions.checkParameter("nextKey", nextKey);
        Preconditions.checkParameter("countdown", countdown);
        this.entry = prayerTimes;
        this.nextKey = nextKey;
        this.title = title;
        this.countdown = countdown;
        this.delaySeconds = delaySeconds;
    }
}
