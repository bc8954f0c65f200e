package media

/** One day's prayer times as fractional local hours (13.5 is 13:30). */
class PrayerTimes(val fajr: Double, val dhuhr: Double, val asr: Double, val maghrib: Double, val isha: Double)
