/*
 * Computes prayer times from the sun's position with the Muslim World League method: fajr at the
 * sun 18° below the horizon, isha at 17°, asr when a shadow is its object's length plus the noon
 * shadow (standard, Shafi'i), maghrib at sunset (0.833° below, for refraction and the sun's
 * radius). Where the sun never gets that low (high latitudes in summer), fajr and isha fall back to
 * the angle/60 share of the night.
 */
package media

import java.util.Calendar
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

object PrayerCalculator {
    private const val FAJR_ANGLE = 18.0
    private const val ISHA_ANGLE = 17.0

    fun calculate(day: Calendar, lat: Double, lng: Double, tzHours: Double): PrayerTimes {
        val jd = julianDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)) - lng / 360.0
        // Each time is found at the sun's position near its own first guess (hours, local solar).
        fun angleTime(angle: Double, guess: Double, morning: Boolean): Double {
            val (decl, noon) = sun(jd + guess / 24.0)
            val cosT = (-sin(rad(angle)) - sin(rad(decl)) * sin(rad(lat))) / (cos(rad(decl)) * cos(rad(lat)))
            if (cosT < -1 || cosT > 1) return Double.NaN
            val t = deg(acos(cosT)) / 15.0
            return noon + if (morning) -t else t
        }
        val dhuhr = sun(jd + 0.5).second
        val sunrise = angleTime(0.833, 6.0, true).takeUnless { it.isNaN() } ?: dhuhr
        val sunset = angleTime(0.833, 18.0, false).takeUnless { it.isNaN() } ?: dhuhr
        val night = 24.0 - (sunset - sunrise)
        val fajr = angleTime(FAJR_ANGLE, 5.0, true).takeUnless { it.isNaN() || sunrise - it > night * FAJR_ANGLE / 60 }
            ?: (sunrise - night * FAJR_ANGLE / 60)
        val isha = angleTime(ISHA_ANGLE, 18.0, false).takeUnless { it.isNaN() || it - sunset > night * ISHA_ANGLE / 60 }
            ?: (sunset + night * ISHA_ANGLE / 60)
        val declAsr = sun(jd + 13.0 / 24).first
        val asrAngle = -deg(atan(1.0 / (1.0 + tan(rad(abs(lat - declAsr))))))
        val asr = angleTime(asrAngle, 13.0, false)
        val shift = tzHours - lng / 15.0
        return PrayerTimes(fajr + shift, dhuhr + shift, asr + shift, sunset + shift, isha + shift)
    }

    /** The sun's declination (degrees) and the local solar time of its transit (hours) on Julian day jd. */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = rad(23.439 - 0.00000036 * d)
        val ra = deg(atan2(cos(e) * sin(l), cos(l))) / 15.0
        val equationOfTime = q / 15.0 - fixHour(ra)
        return deg(asin(sin(e) * sin(l))) to fixHour(12.0 - equationOfTime)
    }

    private fun julianDay(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) { y -= 1; m += 12 }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    private fun fixHour(h: Double) = h - 24.0 * floor(h / 24.0)
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
}
