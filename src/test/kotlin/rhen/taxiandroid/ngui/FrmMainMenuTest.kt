package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.widget.RadioButton
import android.widget.RadioGroup
import app.menu.BaseMenuActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketChangeFlagForAuto
import rhen.taxiandroid.protocol.PacketMessageToDispatcherRequest

/** Each main menu item, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner::class)
class FrmMainMenuTest {
    private lateinit var stand: LoggedInSession
    private lateinit var menu: frmMainMenu

    @Before
    fun open() {
        stand = LoggedInSession()
        menu = Robolectric.buildActivity(frmMainMenu::class.java).setup().get()
    }

    @After
    fun close() = stand.close()

    private fun press(title: String) {
        val adapter = menu.binding.menuList.adapter as BaseMenuActivity.MenuAdapter
        val items = (0 until adapter.count * 2).mapNotNull { adapter.getItem(it) }
        (items.firstOrNull { it.title == title } ?: items.first { it.title.startsWith(title) }).action()
    }

    /** A yes-or-cancel screen answered with yes. */
    private fun confirm(): Intent {
        val request = startedForResult(menu)
        assertEquals(frmConfirmation::class.java.name, request.intent.component!!.className)
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        return request.intent
    }

    /** Picks the radio button with this text in the menu's dialog. */
    private fun pick(text: String) {
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.radioGroup)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == text }.performClick()
    }

    @Test
    fun messageToDispatcherSendsATemplate() {
        press("Сообщение диспетчеру")
        val list = Robolectric.buildActivity(frmMessageList::class.java, started(menu)).setup().get()
        list.binding.gridView.performItemClick(null, 1, 0)
        idleUntil { list.isFinishing }
        assertEquals("Буду через 5 минут", stand.server.awaitPacket(PacketMessageToDispatcherRequest::class.java)!!.text)
    }

    @Test
    fun alarmGoesToTheDispatcherAfterConfirmation() {
        press("Тревога")
        assertEquals("ТРЕВОГА", confirm().getStringExtra("namebutton"))
        assertEquals("ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", stand.server.awaitPacket(PacketMessageToDispatcherRequest::class.java)!!.text)
    }

    @Test
    fun exitStopsTheSession() {
        press("Выход")
        confirm()
        assertEquals(Session::class.java.name, shadowOf(menu.application).nextStoppedService.component!!.className)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun pagesOpenTheCabinet() {
        press("Личный кабинет")
        assertEquals(frmNews::class.java.name, started(menu).component!!.className)
    }

    @Test
    fun preOrdersAndHistoryOpenTheirLists() {
        press("Предварит. заказы")
        assertEquals(frmReservationOrderList::class.java.name, started(menu).component!!.className)
        press("История")
        val history = started(menu)
        assertEquals(frmFreeOrderList::class.java.name, history.component!!.className)
        assertFalse(history.getBooleanExtra("freelist", true))
    }

    @Test
    fun autoAcceptIsSentToTheServer() {
        press(menu.getString(R.string.autoAccept))
        pick(menu.getString(R.string.yes))
        idleUntil { stand.session.region().isAutoAccept() }
        assertTrue(stand.server.awaitPacket(PacketChangeFlagForAuto::class.java)!!.isFlagvalue)
    }

    @Test
    fun gpsModeAndThemeAreStored() {
        press(menu.getString(R.string.gpsMode))
        pick(menu.getString(R.string.gpsModeOff))
        assertFalse(menu.prefs.isGpsOn())
        press("Режим")
        pick(menu.getString(R.string.modeNight))
        assertEquals("night", menu.prefs.theme())
    }

    @Test
    fun gpsSwitchAndRegionAreChosenInDialogs() {
        press(menu.getString(R.string.gpsSwitch))
        pick(menu.getString(R.string.yes))
        assertTrue(menu.prefs.gpsSwitchOn())
        press("Регион")
        pick("Пригород")
        assertEquals("Пригород", menu.prefs.getCurrentDistrict().name)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun mapWithoutMapAppsSaysSo() {
        press("Карта")
        assertEquals("Не установлено ни одной программы карт или навигации", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun freeTaximeterStartsWithoutAnOrder() {
        thread { stand.session.getReservationOrders() }.join()
        menu = Robolectric.buildActivity(frmMainMenu::class.java).setup().get()
        press("Таксометр")
        assertEquals("ОТКРЫТЬ", confirm().getStringExtra("namebutton"))
        assertEquals(-1, stand.session.orderState().status())
        assertEquals(frmGPSMeter::class.java.name, started(menu).component!!.className)
    }
}
