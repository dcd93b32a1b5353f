/*
 * Exercises the stand screens against a logged-in session: the stand grid, the per-stand menu and
 * the free-order list. Menu actions are driven by calling their click handlers directly. Each test
 * then waits for the screen to finish or its adapter to fill. It checks the request the server
 * received and the state left in the session. The free-order test also goes on through the offer
 * and minute-picker screens to the take request.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanFinishRequest
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanRequest
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanRequest
import rhen.taxiandroid.protocol.PacketTakeFreeOrderRequest

@RunWith(RobolectricTestRunner::class)
class StandScreensTest : LoggedIn() {

    @Test
    fun gridShowsTheStandsAndOpensTheirMenu() {
        val list = Robolectric.buildActivity(frmStoyanList::class.java).setup().get()
        // The grid fills from the server asynchronously, with three stands expected.
        waitFor { list.binding.gridStoyan.adapter.count == 3 }
        val cell = list.binding.gridStoyan.adapter.getView(0, null, list.binding.gridStoyan)
        assertEquals("Вокзал", cell.findViewById<TextView>(R.id.nameText).text.toString())
        // The count cell shows two numbers joined by a hyphen; for the first stand it reads 2-1.
        assertEquals("2-1", cell.findViewById<TextView>(R.id.countText).text.toString())

        // Clicking grid position 1 opens the menu with stoyanidx 2, so position and stand index
        // are not the same number.
        list.binding.gridStoyan.performItemClick(cell, 1, 0)
        val menu = shadowOf(list).nextStartedActivity
        assertEquals(frmStoyanMenu::class.java.name, menu.component!!.className)
        assertEquals(2, menu.getIntExtra("stoyanidx", 0))
    }

    @Test
    fun menuChecksInOnTheStand() {
        val intent = Intent().putExtra("stoyanidx", 2).putExtra("stoyanname", "Центр")
        val menu = Robolectric.buildActivity(frmStoyanMenu::class.java, intent).setup().get()
        menu.onClickBtnCheck(View(menu))
        waitFor { menu.isFinishing }
        assertEquals(2, server.awaitPacket(PacketEkipCheckOnStoyanRequest::class.java)!!.stoyanId)
        // Besides sending the request, checking in records the stand in the session's state
        // storage.
        assertEquals(true, session.getStateStorage().isCheckedOnStoyan)
        assertEquals(2, session.getStateStorage().currentStoyanId)
    }

    /**
     * checkedfinish tells the menu whether the finish district is already set; its button flips
     * that state.
     */
    private fun menu(idx: Int, name: String, checkedFinish: Boolean = false): frmStoyanMenu {
        val intent = Intent().putExtra("stoyanidx", idx).putExtra("stoyanname", name).putExtra("checkedfinish", checkedFinish)
        return Robolectric.buildActivity(frmStoyanMenu::class.java, intent).setup().get()
    }

    @Test
    fun menuSetsAndClearsTheFinishDistrict() {
        for (set in listOf(true, false)) {
            // The first pass starts unchecked, so the click sets the district. The second starts
            // checked, so the click clears it.
            val menu = menu(3, "Аэропорт", checkedFinish = !set)
            menu.onClickBtnCheckFinish(View(menu))
            waitFor { menu.isFinishing }
        }
        // Both requests are for stand 3 and carry the new state, true and then false.
        val sent = server.received.filterIsInstance<PacketEkipCheckOnStoyanFinishRequest>()
        assertEquals(listOf(true, false), sent.map { it.isCheck })
        assertEquals(listOf(3, 3), sent.map { it.stoyanId })
    }

    @Test
    fun menuHasTheSessionShowTheCrewsOnTheStand() {
        val menu = menu(1, "Вокзал")
        // The menu does not show the crews itself. It sends the request and finishes, and the
        // session then opens a message screen with the reply.
        menu.onClickBtnEkips(View(menu))
        waitFor { menu.isFinishing }
        assertEquals(1, server.awaitPacket(PacketEkipListOnStoyanRequest::class.java)!!.stoyanId)
        startedScreen(frmMessage::class.java)
        val shown = session.pendingMessages.last()
        assertEquals("Вокзал", shown.caption)
        // The message is the reply's entries joined by a comma and a space, under the stand name
        // as caption.
        assertEquals("101, 202", shown.message)
    }

    @Test
    fun freeOrderIsTakenWithTheMinutesPicked() {
        // The stand list is loaded into the session and awaited before the free-order list opens.
        session.refreshStoyanList()
        waitFor { session.getStoyanList().isNotEmpty() }
        val intent = Intent().putExtra("stoyanidx", 1).putExtra("stoyanname", "Вокзал").putExtra("freelist", true)
        val list = Robolectric.buildActivity(frmFreeOrderList::class.java, intent).setup().get()
        waitFor { list.binding.orderList.adapter!!.itemCount == 1 }
        // Measured and laid out so the first row's view holder exists before it is looked up.
        list.binding.orderList.measure(0, 0)
        list.binding.orderList.layout(0, 0, 1000, 1000)
        list.binding.orderList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clickArea).performClick()
        val offer = shadowOf(list).nextStartedActivity
        // freeorder marks the offer as one taken from the stand's free list. Accepting it is then
        // sent as a take request.
        assertEquals(true, offer.getBooleanExtra("freeorder", false))

        val predlag = Robolectric.buildActivity(frmOrderPredlag::class.java, offer).setup().get()
        predlag.onClickBtnAccept(View(predlag))
        val pick = shadowOf(predlag).nextStartedActivityForResult
        val minutes = Robolectric.buildActivity(frmMinuteList::class.java, pick.intent).setup().get()
        // Position 1 again gives a wait time of 5, checked in the take request below.
        minutes.binding.gridView.performItemClick(null, 1, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(minutes).resultCode)
        shadowOf(predlag).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(minutes).resultIntent)

        val take = server.awaitPacket(PacketTakeFreeOrderRequest::class.java)
        assertNotNull(take)
        assertEquals(11, take!!.orderIdx)
        assertEquals(5, take.waitTime.toInt())
    }
}
