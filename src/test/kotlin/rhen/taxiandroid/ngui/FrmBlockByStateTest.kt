package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.PacketCreditRequest
import rhen.taxiandroid.protocol.PacketTakeDelayPhotoosmotrRequest

/** The blocking states the server sends, each with its way out, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FrmBlockByStateTest {
    private var stand: LoggedInSession? = null

    @After
    fun close() {
        stand?.close()
    }

    /** Logs in, has the server block the driver with this state, and opens the screen. */
    private fun blocked(state: Int, callsign: Int = 101): frmBlockByState {
        val s = LoggedInSession(callsign).also { stand = it }
        if (state != s.session.getBlockState().getState()) {
            s.server.pushState(callsign, state, 0, "Заблокировано")
            idleUntil { s.session.getBlockState().getState() == state }
        }
        return Robolectric.buildActivity(frmBlockByState::class.java).setup().get()
    }

    private fun confirmed(screen: frmBlockByState): Intent {
        val request = startedForResult(screen)
        assertEquals(frmConfirmation::class.java.name, request.intent.component!!.className)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        return request.intent
    }

    @Test
    fun noShiftOpensTheShiftScreen() {
        val screen = blocked(1, callsign = 303)
        assertEquals("Смена не открыта", screen.binding.txtMessage.text.toString())
        assertEquals("Открыть смену", screen.binding.btnMainAction.text.toString())
        screen.onClickBtnMainAction(screen.binding.btnMainAction)
        assertEquals(frmOpenSmena::class.java.name, started(screen).component!!.className)
    }

    @Test
    fun photoInspectionNowOrLater() {
        val screen = blocked(2)
        screen.onClickBtnMainAction(screen.binding.btnMainAction)
        assertEquals("Нужен фотоосмотр", confirmed(screen).getStringExtra("text"))
        assertEquals(frmPhotoOsmotr::class.java.name, started(screen).component!!.className)
        screen.onClickBtnPhotoosmotr(screen.binding.btnMainAction)
        assertTrue(stand!!.server.awaitPacket(PacketTakeDelayPhotoosmotrRequest::class.java)!!.delay)
    }

    @Test
    fun promisedPaymentIsTakenAfterConfirmation() {
        val screen = blocked(5)
        screen.onClickBtnMainAction(screen.binding.btnMainAction)
        assertEquals("Доступен обещанный платёж", confirmed(screen).getStringExtra("text"))
        stand!!.server.awaitPacket(PacketCreditRequest::class.java)
        idleUntil { screen.binding.txtMessage.text.toString() == "Обещанный платёж подключён" }
    }

    @Test
    fun phoneConfirmationAndTariffOpenCabinetPages() {
        val screen = blocked(17)
        screen.onClickBtnMainAction(screen.binding.btnMainAction)
        assertEquals(6, started(screen).getIntExtra("showtype", 0))
        screen.onClickBtnChangeTariff(screen.binding.btnMainAction)
        assertEquals(1, started(screen).getIntExtra("showtype", 0))
    }

    @Test
    fun exitSendsTheAppToTheBackground() {
        val screen = blocked(4)
        screen.onClickBtnExit(screen.binding.btnMainAction)
        assertTrue(screen.isFinishing)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedActivity }.count()
        stand!!.server.pushState(101, 0)
        idleUntil { stand!!.session.getBlockState().getState() == 0 }
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun incompatibleAppBlocksWithItsSettingsButton() {
        stand = LoggedInSession()
        val intent = Intent().putExtra("pkgname", "com.example.fake").putExtra("appname", "Фейк GPS")
        val screen = Robolectric.buildActivity(frmBlockByState::class.java, intent).setup().get()
        assertTrue(screen.binding.txtMessage.text.contains("Фейк GPS"))
        screen.onClickBtnMainAction(screen.binding.btnMainAction)
        val settings = started(screen)
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.example.fake", settings.dataString)
    }
}
