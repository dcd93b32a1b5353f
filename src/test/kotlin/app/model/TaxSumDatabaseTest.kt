/*
 * Checks that TaxSumDatabase saves a running meter's state and restores it into a fresh TripMeter:
 * trip list, total cost, moving distance and the tariff's sound settings.
 */
package app.model

import app.autooff.TripMeter
import app.tariff.tariff
import app.tariff.tarificator
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.ngui.LoggedInSession
import rhen.taxiandroid.ngui.idleUntil
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TaxometrSounds

@RunWith(RobolectricTestRunner::class)
class TaxSumDatabaseTest {
    @Test
    fun aRunningTripComesBackAfterARestart() {
        val s = LoggedInSession()
        val sounds = TaxometrSounds("hello", "before", "after")
        val meter = TripMeter(s.session)
        // Built up front so that the stop in finally covers it too.
        val restored = TripMeter(s.session)
        try {
            meter.setTariff(tariff(TariffCond(1, tarificator(1, costkm = 10))).copy(taxometrSounds = sounds))
            meter.startTrip(false)
            // 2 km at 10 per km is expected to bill 20.
            meter.moveDistance = 2.0
            // Waits until the running segment's cost reaches 20, so the saved state holds the
            // billed distance.
            idleUntil { meter.recorder.trips[0].cost.compareTo(BigDecimal(20)) == 0 }
            val db = TaxSumDatabase(s.session)
            db.saveTaxometrState(meter)
            db.loadTaxometrState(restored)
            assertEquals(1, restored.recorder.trips.size)
            // The total with final rounding is 20, the same as the saved segment.
            assertEquals(0, BigDecimal(20).compareTo(restored.recorder.calcAllCost(true)))
            assertEquals(2.0, restored.moveDistance, 0.0)
            assertEquals(sounds, restored.tariff!!.taxometrSounds)
        } finally {
            meter.stop()
            restored.stop()
            s.close()
        }
    }
}
