/*
 * Feeds GPS fixes straight into the meter engine through TestMeter. It checks how they split into
 * moving distance, moving time and standing time, and what those cost.
 */
package app.tariff

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.protocol.TariffCond

class AbstractTripMeterTest {
    // 0.08 km along a meridian
    private val step = Math.toDegrees(0.08 / 6371.0)

    @Test
    fun fixesBillMovingKmAndMinutesAndStandingTime() {
        val meter = TestMeter(tariff(TariffCond(1, tarificator(1, costidle = 600, costkm = 10, timeMoveCost = 5))))
        // Set directly, since no satellite status reaches TestMeter.
        meter.goodFixes = 3
        // Each fix lies i steps north of 55.0 at the given speed in m/s; 16 m/s is 57.6 km/h.
        fun fix(t: Long, i: Double, speedMs: Float) = meter.onLocation(speedMs, 55.0 + i * step, 37.0, t, 10f, t)
        for (i in 0..12) fix(5_000L * i, i.toDouble(), 16f)   // 57.6 km/h: 12 moving steps
        fix(62_000, 13.0, 16f)                                 // under 3 s after the last kept fix: ignored
        fix(66_000, 12.0, 0f)                                  // standing 6 s
        // 12.5 steps is 1 km in 5 s, that is 720 km/h.
        fix(71_000, 12.0 + 12.5, 16f)                          // 1 km in 5 s: dropped
        // 12 × 0.08 km; the ignored and dropped fixes add nothing.
        assertEquals(0.96, meter.moveDistance, 1e-9)
        // Twelve 5 s intervals.
        assertEquals(60_000, meter.moveTime)
        assertEquals(6_000, meter.standSum)
        // 0.96 km * 10 + 1 min * 5 + 6 s at 600/h
        assertEquals(BigDecimal("15.60"), meter.rawCost)
    }
}
