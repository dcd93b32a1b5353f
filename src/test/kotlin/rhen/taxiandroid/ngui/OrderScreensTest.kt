/*
 * Drives the order screens against a logged-in session and its server, both inherited from
 * LoggedIn. It checks what each screen shows and which packet it sends back. Each test starts from
 * a server push (an offer or a state change) or from a list screen. It then builds the next
 * activity by hand from the intent the previous screen started. Replies and list contents arrive
 * asynchronously, so every check first waits with waitFor or awaitPacket. The two helpers tap the
 * first row of a RecyclerView and turn a pushed offer into a running offer screen.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.model.ProtocolSettings
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketListReservationOrderRequest
import rhen.taxiandroid.protocol.PacketPredlagRequestAcc
import rhen.taxiandroid.protocol.PacketPredlagResponse
import rhen.taxiandroid.protocol.PacketTakeReservOrderRequest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderScreensTest : LoggedIn() {

    /**
     * A RecyclerView creates no view holders until it is measured and laid out. Without these
     * calls, findViewHolderForAdapterPosition(0) returns null and the !! throws. A measure spec of
     * 0 is UNSPECIFIED, and the layout then gives the list a 1000 by 1000 box so its first row is
     * bound.
     */
    private fun clickFirstRow(list: androidx.recyclerview.widget.RecyclerView, id: Int) {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(id).performClick()
    }

    /**
     * Has the server push offer 11 with the given countdown, then waits for the screen the session
     * starts for it and builds that screen from the started intent. A countdown of 1 lets the
     * screen expire by itself, which is how the refusal test gets its answer.
     */
    private fun pushedOffer(timeOut: Int): frmOrderPredlag {
        server.pushOffer(101, 11, timeOut)
        val offer = startedScreen(frmOrderPredlag::class.java)
        // The offer must be acknowledged to the server as soon as it arrives, before the driver
        // does anything.
        assertTrue(server.awaitPacket(PacketPredlagRequestAcc::class.java) != null)
        return Robolectric.buildActivity(frmOrderPredlag::class.java, offer).setup().get()
    }

    @Test
    fun pushedOfferIsAcceptedWithTheMinutesPicked() {
        val predlag = pushedOffer(30)
        assertTrue(predlag.binding.txtFrom.text.endsWith("ул. Ленина, 1"))
        // Accepting does not answer the server yet. It opens the minute picker for a result, and
        // the reply goes out only after that result comes back and the screen finishes.
        predlag.onClickBtnAccept(View(predlag))
        val pick = shadowOf(predlag).nextStartedActivityForResult
        val minutes = Robolectric.buildActivity(frmMinuteList::class.java, pick.intent).setup().get()
        // Position 1 of the minute grid is the choice the assertion below expects to arrive as a
        // wait time of 5.
        minutes.binding.gridView.performItemClick(null, 1, 0)
        // Robolectric does not carry results between activities, so the picker's result intent is
        // handed to the offer screen by hand.
        shadowOf(predlag).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(minutes).resultIntent)
        waitFor { predlag.isFinishing }
        val answer = server.awaitPacket(PacketPredlagResponse::class.java)!!
        // The three values are compared as one list, so a failure shows all of them at once: order
        // 11, wait time 5, and 1 for accepted.
        assertEquals(listOf(11, 5, 1), listOf(answer.orderIdx, answer.waitTime.toInt(), if (answer.isAccepted) 1 else 0))
    }

    @Test
    fun offerIsRefusedWhenTheCountdownEnds() {
        // Nothing is clicked here. The countdown of 1 runs out, and the screen must finish and
        // refuse order 11.
        val predlag = pushedOffer(1)
        waitFor { predlag.isFinishing }
        val answer = server.awaitPacket(PacketPredlagResponse::class.java)!!
        assertEquals(11, answer.orderIdx)
        assertEquals(false, answer.isAccepted)
    }

    @Test
    fun preOrderFromTheListIsTaken() {
        val list = Robolectric.buildActivity(frmReservationOrderList::class.java).setup().get()
        // The pre-order list fills from the server asynchronously, so the test waits for its
        // single row before tapping it.
        waitFor { list.binding.orderRecycler.adapter!!.itemCount == 1 }
        clickFirstRow(list.binding.orderRecycler, R.id.itemPanel)
        // The row opens the pre-order offer for a result. The test takes that intent and builds
        // the screen from it.
        val offer = shadowOf(list).nextStartedActivityForResult

        val predlag = Robolectric.buildActivity(frmReservOrderPredlag::class.java, offer.intent).setup().get()
        assertTrue(predlag.binding.txtFrom.text.endsWith("ул. Садовая, 5"))
        predlag.onClickBtnAccept(View(predlag))
        waitFor { predlag.isFinishing }
        // Taking the pre-order ends the offer screen with RESULT_OK and sends a take request for
        // order 21.
        assertEquals(Activity.RESULT_OK, shadowOf(predlag).resultCode)
        assertEquals(21, server.awaitPacket(PacketTakeReservOrderRequest::class.java)!!.orderIdx)
    }

    @Test
    fun preOrderListPollsOnAfterAFailedPoll() {
        val list = Robolectric.buildActivity(frmReservationOrderList::class.java).setup().get()
        waitFor { list.binding.orderRecycler.adapter!!.itemCount == 1 }
        // With connecting disabled, the reconnect leaves the session without a connection, so the
        // list's next poll fails.
        session.setConnectEnabled(false)
        session.reconnect()
        // Advances the main looper's clock by 5 s, so the list's scheduled poll runs against the
        // dead connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The failed poll ends the coroutine under the activity's lifecycleScope. The wait passes
        // once no child job is left, which is the state polling has to come back from.
        waitFor { list.lifecycleScope.coroutineContext.job.children.none() }
        session.setConnectEnabled(true)
        session.reconnect()
        waitFor { session.isLoggedIn() }
        // Polls made so far are counted, so the final wait needs a poll made after the reconnect.
        val polls = server.received.count { it is PacketListReservationOrderRequest }
        // Another 5 s on the main looper. If the failure had stopped the polling loop, the count
        // would never grow and this wait would never pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { server.received.count { it is PacketListReservationOrderRequest } > polls }
    }

    @Test
    fun assignedPreOrderIsConfirmed() {
        // The push makes order 21 the session's pre-order offer, which the confirm screen reads.
        // The test therefore waits for it before opening the screen.
        server.pushState(101, 13, 21)
        waitFor { session.getReservOrderOffer().getOrder().idx == 21 }
        val confirm = Robolectric.buildActivity(frmReservOrderConfirm::class.java).setup().get()
        confirm.onClickBtnAccept(View(confirm))
        // The packet is compared by equality, so both the confirm event code and order 21 must
        // match.
        waitFor { server.received.any { it == PacketClientEventRequest(PacketClientEventRequest.DO_PREDVARCONFIRM, 21) } }
    }

    @Test
    fun arrivingOrderHandsItsTripToTheTaximeter() {
        server.pushState(101, 6, 11)
        // The arriving screen shows the current order, so order 11 must be current before it is
        // built.
        waitFor { session.getOrderManager().getCurrentOrder().idx == 11 }
        val arriving = Robolectric.buildActivity(frmOrderArriving::class.java).setup().get()
        assertTrue(arriving.binding.fromText.text.endsWith("ул. Ленина, 1"))
        // Drains any state already queued, so the one checked below is the one the left button
        // adds.
        session.pendingStates.takePendingState()
        arriving.onClickBtnLeft(View(arriving))
        // The left button hands order 11 to the session's taximeter and queues a pending state of
        // -2.
        assertEquals(11, session.meter.orderId)
        assertEquals(-2, session.pendingStates.takePendingState()!!.state)
    }

    @Test
    fun historyOrderOpensInItsScreen() {
        // Stand 0 with freelist false opens the list in its history mode; the caption is only the
        // shown title.
        val intent = Intent().putExtra("stoyanidx", 0).putExtra("stoyanname", "История").putExtra("freelist", false)
        val list = Robolectric.buildActivity(frmFreeOrderList::class.java, intent).setup().get()
        waitFor { list.binding.orderList.adapter!!.itemCount == 1 }
        clickFirstRow(list.binding.orderList, R.id.clickArea)
        // A history row is opened with a plain startActivity, not for a result.
        val opened = shadowOf(list).nextStartedActivity
        val history = Robolectric.buildActivity(frmOrderHistory::class.java, opened).setup().get()
        assertTrue(history.binding.txtFrom.text.endsWith("ул. Ленина, 1"))
    }

    @Test
    fun ratingIsKeptAndReturned() {
        val rating = Robolectric.buildActivity(frmRating::class.java).setup().get()
        // Button 4 returns RESULT_OK with 4 in the rate extra and also stores 4 in the session's
        // order control.
        rating.onClickBtn4(View(rating))
        assertEquals(Activity.RESULT_OK, shadowOf(rating).resultCode)
        assertEquals(4, shadowOf(rating).resultIntent.getIntExtra("rate", 0))
        assertEquals(4, session.getOrderControl().lastRating)
    }

    @Test
    fun addressIsHandedToTheNavigationApp() {
        // A maps activity is registered with a VIEW filter for geo data, so a geo intent resolves
        // to a known package and the started intent can name it.
        val maps = ComponentName("org.example.maps", "org.example.maps.Map")
        val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(maps)
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("geo")
        })
        val addresses = listOf(AddressRecord("ул. Ленина, 1", 55.75, 37.61), AddressRecord("ул. Мира, 15", 55.7, 37.5))
        // The address list travels as one string, packed with the current protocol settings;
        // frmChooseAddress unpacks it.
        val intent = Intent().putExtra("adrlist", AddressRecord.packToStr(addresses, ProtocolSettings.current()))
        val choose = Robolectric.buildActivity(frmChooseAddress::class.java, intent).setup().get()
        // Row 1 is the second record, shown with the destination prefix.
        val row = choose.binding.addressListView.adapter.getView(1, null, choose.binding.addressListView) as TextView
        assertEquals("Куда: ул. Мира, 15", row.text.toString())
        row.performClick()
        val started = shadowOf(choose).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Tapping the row sends a VIEW intent aimed at the registered package. Its geo URI starts
        // with the second record's latitude and longitude, followed by a query.
        assertEquals("org.example.maps", started.`package`)
        assertTrue(started.dataString!!.startsWith("geo:55.7,37.5?q="))
    }
}
