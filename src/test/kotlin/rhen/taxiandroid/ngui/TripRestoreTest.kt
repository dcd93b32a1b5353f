/*
 * Starts a trip on the GPS taximeter in one logged-in session. It closes that session but keeps
 * its server, then opens a second session on the same server. The second session must bring the
 * meter back active, with the same order, zone and start time and with the run time saved before
 * the close. The first session therefore runs past 7 s before closing, so a save has happened.
 */
package rhen.taxiandroid.ngui

import app.tariff.AbstractTripMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import java.util.Date

/** A trip running on the taximeter comes back, with its saved sums, after the app restarts. */
@RunWith(RobolectricTestRunner::class)
class TripRestoreTest {

    @Test
    fun runningTripIsRestoredAfterRestart() {
        val first = LoggedInSession()
        val server = first.server
        val started: Date
        try {
            server.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, 11)
            // The order must be current before its tariff and the order itself can be handed to
            // the meter.
            idleUntil { first.session.getOrders().getCurrent().idx == 11 }
            val order = first.session.getOrders().getCurrent()
            val meter = first.session.gpsMeter
            meter.setTariff(order.tariff)
            meter.setOrder(order)
            // The start time is kept so the restored timeStart can be compared with it exactly.
            started = Date(System.currentTimeMillis() - 60000)
            meter.begin(started, false)
            // The meter saves its state every 5 s while the trip runs.
            idleUntil { meter.totalTime > 7000 }
            Thread.sleep(500)
        } finally {
            // keepServer leaves the server running, so the second session connects to the same
            // one.
            first.close(keepServer = true)
        }

        val second = LoggedInSession(server = server)
        try {
            val meter = second.session.gpsMeter
            // Restoring happens asynchronously, so the test waits for the meter to turn active.
            idleUntil { meter.state == AbstractTripMeter.State.active }
            assertEquals(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START, second.session.getOrders().getStatus())
            // After the restore, zone holds 11, the same number as the order pushed above.
            assertEquals(11, meter.zone)
            assertEquals(started, meter.timeStart)
            // the trip time the save about 5 s in kept
            assertTrue(meter.totalTime > 4000)
        } finally {
            second.close()
        }
    }
}
