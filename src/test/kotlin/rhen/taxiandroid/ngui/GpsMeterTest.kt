package rhen.taxiandroid.ngui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import app.currency.Currency
import app.currency.MoneyFormats
import app.tariff.AbstractTripMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.PacketClientStateChangedResponse
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest
import java.math.BigDecimal

/** A trip on the taximeter screen: start, GPS fixes, paid waiting, pause and stop; the trip reaches the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GpsMeterTest {

    /** The next screen of this class that the app opened. */
    private fun opened(cls: Class<*>): Intent {
        var found: Intent? = null
        idleUntil {
            found = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** The state the login brings has opened its screen, which the test leaves aside. */
    private fun waitForLoginState(logged: LoggedInSession) {
        idleUntil { logged.server.received.any { it is PacketClientStateChangedResponse } && logged.session.pendingStates.isEmpty().not() }
        logged.session.pendingStates.poll()
    }

    @Test
    fun tripIsMeteredShownAndSent() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val logged = LoggedInSession()
        try {
            val meter = logged.session.gpsMeter
            // The meter's state (as the meter's wait dialog asks for it) opens the screen through frmToMainForm and frmTemp.
            waitForLoginState(logged)
            logged.session.switchScreen(-2, 0)
            Robolectric.buildActivity(frmToMainForm::class.java, opened(frmToMainForm::class.java)).setup()
            Robolectric.buildActivity(frmTemp::class.java, opened(frmTemp::class.java)).setup()
            val activity = Robolectric.buildActivity(frmGPSMeter::class.java, opened(frmGPSMeter::class.java)).setup().get()
            val b = activity.binding
            b.btnStart.performClick()
            assertEquals(AbstractTripMeter.State.active, meter.state)
            assertEquals("Пауза", b.btnStart.text.toString())

            // Four satellites in the fix, then a fix every 3 s, 50 m apart at 60 km/h.
            val sky = GnssStatus.Builder()
            for (svid in 1..4) sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 0f, true, true, true, false, 0f, false, 0f)
            lm.simulateGnssStatus(sky.build())
            for (i in 0..3) {
                lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 55.75 + i * 0.00045; longitude = 37.61; accuracy = 5f; speed = 16.7f
                    time = System.currentTimeMillis()
                })
                idleUntil { true }
                Thread.sleep(3100)
            }
            assertTrue(meter.recorder.distance > 0.1)

            b.btnWaiting.performClick()
            assertTrue(meter.isWaiting)
            Thread.sleep(2000)
            b.btnWaiting.performClick()
            b.btnStart.performClick()
            assertEquals(AbstractTripMeter.State.pause, meter.state)
            b.btnLeft.performClick()
            assertEquals(AbstractTripMeter.State.none, meter.state)
            // "Стоп" only ends the trip; the route screen is not opened.
            val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
            assertFalse(frmChooseAddress::class.java.name in opened)

            // The cost on screen is the trip's cost the stand-in receives.
            val trip = logged.server.awaitPacket(PacketTripFinishedInfoRequest::class.java, 30000)!!
            assertEquals(app.let { (it as TaxiApplication).prefs.loadTripToken() }, trip.uuid)
            assertTrue(trip.distance.toDouble() > 0.1)
            val formats = MoneyFormats(Currency.fromCode("RUB")!!)
            assertEquals(formats.currencyFormatter.formatWithCurrency(BigDecimal(trip.cost)), b.tvCost.text.toString())
        } finally {
            logged.close()
        }
    }
}
