/*
 * Checks under Robolectric that a TripMeter stopped right after creation leaves no location
 * listener registered and ignores satellite status, so its good-fix count stays 0.
 */
package app.autooff

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session

@RunWith(RobolectricTestRunner::class)
class TripMeterTest {
    @Test
    fun aStoppedMeterHearsNoLocationOrSatellites() {
        // The created Session service supplies the context, and so the LocationManager, that the
        // meter uses.
        val service = Robolectric.buildService(Session::class.java).create()
        val locations = shadowOf(service.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        try {
            val meter = TripMeter(service.get())
            meter.stop()
            assertEquals(emptyList<Any>(), locations.locationUpdateListeners)
            val sky = GnssStatus.Builder()
            // Four GPS satellites, all marked as used in the fix, so the status would count if the
            // meter still listened.
            for (svid in 1..4) sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 0f, true, true, true, false, 0f, false, 0f)
            locations.simulateGnssStatus(sky.build())
            // Runs the queued main-looper callbacks, so any delivered status would be handled
            // before the check.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, meter.goodFixes)
        } finally {
            // Destroys the service even when an assertion fails.
            service.destroy()
        }
    }
}
