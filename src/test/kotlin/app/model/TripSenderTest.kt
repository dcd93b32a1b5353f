/*
 * Tests TripSender and TripDatabase under Robolectric. Trips stored before a session starts, and
 * one queued while it connects, all reach a test dispatch server and leave the database empty. A
 * stored row without segment data is still read back.
 */
package app.model

import app.tariff.TestMeter
import app.tariff.tariff
import app.tariff.tarificator
import android.content.ContentValues
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.dispatchServer
import rhen.taxiandroid.ngui.idleUntil
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest
import rhen.taxiandroid.protocol.TariffCond

@RunWith(RobolectricTestRunner::class)
class TripSenderTest {
    /**
     * Builds the finished-trip record of a one-minute, 1 km trip on a 10-per-km tariff under the
     * given uuid.
     */
    private fun trip(uuid: String) = TestMeter(tariff(TariffCond(1, tarificator(1, costkm = 10)))).run {
        moveDistance = 1.0
        tick(60_000)
        buildTripInfo(tariff!!, Date(0), Date(60_000), uuid)
    }

    @Test
    fun tripsStoredBeforeARestartAreSentWithTheNewOne() {
        val server = dispatchServer()
        val app = RuntimeEnvironment.getApplication() as TaxiApplication
        // Stored credentials for the Session service started below.
        app.prefs.setCredentials(AppSettings.Credentials(101, "secret"))
        // Written straight to the database, as a trip left over from before the restart.
        TripDatabase(app).addTrip(trip("before-restart"))
        val service = Robolectric.buildService(Session::class.java).create()
        val sender = TripSender(service.get())
        // Queued after the service exists but before startCommand.
        sender.addTrip(trip("new"))                 // queued before the session is connected
        service.startCommand(0, 0)
        try {
            // Waits up to 30 s for two finished-trip packets; the count would also pass on a
            // resend, so the uuids are compared next as a set.
            idleUntil(30_000) { server.received.filterIsInstance<PacketTripFinishedInfoRequest>().size >= 2 }
            assertEquals(setOf("before-restart", "new"),
                server.received.filterIsInstance<PacketTripFinishedInfoRequest>().map { it.uuid }.toSet())
            // Both trips must eventually leave the database once sent.
            idleUntil { TripDatabase(app).selectTrips().isEmpty() }
        } finally {
            // Stops the sender's timer so it does not keep running past the test.
            sender.stopTimer()
            service.destroy()
            server.stop()
        }
    }

    @Test
    fun aStoredTripWhoseSegmentsWereNotWrittenIsStillRead() {
        val db = TripDatabase(RuntimeEnvironment.getApplication())
        // A row with only order id, tariff name and uuid, inserted directly instead of through
        // addTrip.
        db.writableDatabase.insert("trips2", null, ContentValues().apply {
            put("orderId", 7)
            put("tariffname", "Город")
            put("uuid", "no-segments")
        })
        // Reading must cope with the columns this row left unset.
        assertEquals(listOf("no-segments"), db.selectTrips().map { it.uuid })
    }
}
