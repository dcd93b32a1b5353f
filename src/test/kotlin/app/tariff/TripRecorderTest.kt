/*
 * Tests how TripRecorder prices a trip through TestMeter. It covers a segment's cost from idle,
 * distance, moving-time and boarding rates, and the final total with start sum, minimum cost and
 * finish rounding against the running total. It also covers tariff conditions that switch
 * tarificators by distance or by route.
 */
package app.tariff

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.protocol.TariffCond

class TripRecorderTest {

    @Test
    fun segmentCostAddsTheRatesAndTheBoardingFee() {
        // Rates: 120 per hour idle, 10 per km, 5 per moving minute, 50 boarding.
        val meter = TestMeter(tariff(TariffCond(1, tarificator(1, costidle = 120, costkm = 10, costposad = 50, timeMoveCost = 5))))
        meter.moveDistance = 2.0
        meter.moveTime = 60_000
        // 0.5 h at 120 per hour gives 60 of the 135.
        meter.tick(1_800_000)   // 30 min without a fix: idle
        // 120/h * 0.5 h + 10 * 2 km + 5/min * 1 min + 50
        assertEquals(BigDecimal("135.00"), meter.recorder.trips[0].cost)
    }

    @Test
    fun finalCostHasMinimumsAndFinishStepRunningCostHasNeither() {
        // Start sum 100, running total rounded to 1, final total rounded to 10.
        fun meter(mincost: Int) = TestMeter(
            tariff(TariffCond(1, tarificator(1, costkm = 10, mincost = mincost)), startSum = "100", baseRound = "1", finishRound = "10")
        ).apply {
            // 2.46 km at 10 per km is 24.60.
            moveDistance = 2.46
            tick(600_000)
        }
        val plain = meter(0)
        assertEquals(0, BigDecimal(120).compareTo(plain.recorder.calcAllCost(true)))    // 124.60 -> 120
        assertEquals(0, BigDecimal(124).compareTo(plain.recorder.calcAllCost(false)))   // 125 would round up to 130
        val withMin = meter(300)
        assertEquals(0, BigDecimal(400).compareTo(withMin.recorder.calcAllCost(true)))  // 100 + max(24.60, 300)
        assertEquals(0, BigDecimal(125).compareTo(withMin.recorder.calcAllCost(false)))
    }

    @Test
    fun firstMatchingConditionPicksTheTarificatorAndARoutePointAddsTheChangeFee() {
        // Conditions are tried in order: route 1 first, then from 1 km, then the fallback.
        val meter = TestMeter(
            tariff(
                TariffCond(3, tarificator(3, costkm = 20, costChangeRoute = 30), routeNum = 1),
                TariffCond(2, tarificator(2, costkm = 15), fromkm = 1.0),
                TariffCond(1, tarificator(1, costkm = 10))
            )
        )
        assertEquals(1, meter.tarificator.idx)
        // Set directly, since no satellite status reaches TestMeter.
        meter.goodFixes = 3
        // Each call sets the distance driven on the current tarificator, not a running total, so
        // drive(1.0) on T2 bills 1 km at 15.
        fun drive(km: Double) {
            meter.moveDistance = km
            meter.totalDistance = km
            meter.setLastPoint(meter.now, 55.0, 37.0)
            meter.tick(1_000)
        }
        drive(1.5)                       // 15 on T1, then more than 1 km: T2
        assertEquals(2, meter.tarificator.idx)
        drive(1.0)                       // 15 on T2
        meter.setLastPoint(meter.now, 55.0, 37.0)
        // Needs the last point recorded just before it.
        meter.startRoute()               // route 1: T3
        assertEquals(3, meter.tarificator.idx)
        drive(1.0)                       // 20 on T3
        assertEquals(0, BigDecimal(80).compareTo(meter.recorder.calcAllCost(true)))   // 15 + 15 + 30 + 20
    }
}
