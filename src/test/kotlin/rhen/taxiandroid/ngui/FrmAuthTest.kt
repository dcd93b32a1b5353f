package rhen.taxiandroid.ngui

import android.content.Intent
import android.view.View
import app.model.AppSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import rhen.taxiandroid.comm.Session
import stubs.server.DispatchServer

/** Choosing the vehicle, the driver and the PIN when the server asks (callsign 202 has two of each). */
@RunWith(RobolectricTestRunner::class)
class FrmAuthTest {
    private lateinit var server: DispatchServer
    private lateinit var service: ServiceController<Session>
    private lateinit var screen: frmAuth

    @Before
    fun open() {
        server = dispatchServer()
        val app = RuntimeEnvironment.getApplication() as TaxiApplication
        app.prefs.setCredentials(AppSettings.Credentials(202, "secret"))
        service = Robolectric.buildService(Session::class.java).create().startCommand(0, 0)
        var auth: Intent? = null
        idleUntil {
            val next = shadowOf(app).nextStartedActivity
            if (next?.component?.className == frmAuth::class.java.name) auth = next
            auth != null
        }
        screen = Robolectric.buildActivity(frmAuth::class.java, auth).setup().get()
    }

    @After
    fun close() {
        service.destroy()
        server.stop()
    }

    @Test
    fun okWithoutAVehicleStopsLogin() {
        screen.onbtnClickOk(View(screen))
        assertEquals(View.VISIBLE, screen.binding.tvVehicleError.visibility)
        assertFalse(service.get().isLoggedIn())
    }

    @Test
    fun chosenVehicleDriverAndPinLogIn() {
        screen.binding.spVehicle.setSelection(2)
        screen.binding.spDriver.setSelection(1)
        idleUntil { screen.binding.layoutPinCode.visibility == View.VISIBLE }
        screen.binding.edPinCode.setText("1234")
        screen.onbtnClickOk(View(screen))
        // The screen finishes on the main thread once the login (on a worker) has returned.
        idleUntil { screen.isFinishing }
        assertTrue(service.get().isLoggedIn())
    }
}
