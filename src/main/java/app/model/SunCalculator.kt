/*
 * getSunrise and getSunset share compute, which follows the almanac steps. It estimates the time
 * from day of year and longitude, derives the sun's mean anomaly, true longitude, right ascension
 * and declination, and then the local hour angle for zenith 90.833°. The result in UT hours is
 * added to midnight UTC of the date's calendar day in tz.
 */
package app.model

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise and sunset for a place and day (the usual almanac method, official zenith 90°50').
 * Null when the sun does not rise or does not set that day.
 */
class SunCalculator {
    fun getSunrise(lat: Double, lon: Double, date: Date, tz: TimeZone): Date? = compute(lat, lon, date, tz, true)

    fun getSunset(lat: Double, lon: Double, date: Date, tz: TimeZone): Date? = compute(lat, lon, date, tz, false)

    private fun compute(lat: Double, lon: Double, date: Date, tz: TimeZone, rising: Boolean): Date? {
        // The day of year is taken in tz, so the same instant can fall on different days in
        // different zones.
        val cal = Calendar.getInstance(tz)
        cal.time = date
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
        // Longitude in hours at 15° per hour: 37.6° east gives about 2.51 h.
        val lngHour = lon / 15.0
        // Rising is first guessed at 6:00 and setting at 18:00 local solar time, as a fraction of
        // a day.
        val t = dayOfYear + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * t - 3.289
        val l = norm(m + 1.916 * sin(rad(m)) + 0.020 * sin(rad(2 * m)) + 282.634, 360.0)
        var ra = norm(deg(atan(0.91764 * tan(rad(l)))), 360.0)
        // atan only yields -90° to 90°, so the right ascension is moved into the same quadrant as
        // the true longitude.
        ra += floor(l / 90.0) * 90.0 - floor(ra / 90.0) * 90.0
        ra /= 15.0
        val sinDec = 0.39782 * sin(rad(l))
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(rad(90.833)) - sinDec * sin(rad(lat))) / (cosDec * cos(rad(lat)))
        // cosH above 1 means the sun never rises that day and below -1 that it never sets; both
        // give null.
        if (cosH > 1 || cosH < -1) return null
        val h = (if (rising) 360.0 - deg(acos(cosH)) else deg(acos(cosH))) / 15.0
        val localMean = h + ra - 0.06571 * t - 6.622
        // Wrapped into 0 to 24, so -1.5 becomes 22.5.
        val utHours = norm(localMean - lngHour, 24.0)
        val utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        utc.clear()
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        utc.timeInMillis += (utHours * 3600_000).toLong()
        return utc.time
    }

    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    /**
     * Unlike Kotlin's %, which keeps the sign, the result lies in 0 to range: norm(-30, 360) is
     * 330.
     */
    private fun norm(v: Double, range: Double): Double {
        var x = v % range
        if (x < 0) x += range
        return x
    }
}
