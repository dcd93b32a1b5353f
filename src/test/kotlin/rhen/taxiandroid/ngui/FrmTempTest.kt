package rhen.taxiandroid.ngui

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session

/** The router from the client state to its screen. */
@RunWith(RobolectricTestRunner::class)
class FrmTempTest {
    private val service = Robolectric.buildService(Session::class.java).create()

    @After
    fun close() {
        service.destroy()
    }

    private fun route(state: Int, substate: Int = 0): Intent {
        val temp = Robolectric.buildActivity(frmTemp::class.java,
            Intent().putExtra("stateclient", state).putExtra("substateclient", substate)).setup().get()
        return shadowOf(temp).nextStartedActivity
    }

    @Test
    fun statesOpenTheirScreens() {
        assertEquals(frmBlockByState::class.java.name, route(5).component!!.className)
        assertEquals(frmOrderArriving::class.java.name, route(6, 7).component!!.className)
        assertEquals(frmGPSMeter::class.java.name, route(-2).component!!.className)
        assertEquals(frmStoyanList::class.java.name, route(0).component!!.className)
    }

    @Test
    fun mainFormGoesThroughTheRouter() {
        val main = Robolectric.buildActivity(frmToMainForm::class.java).setup().get()
        assertEquals(frmTemp::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
