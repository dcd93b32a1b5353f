/*
 * Tests the taximeter screen frmGPSMeter against a logged-in Session and a DispatchServer. onMeter
 * builds that setup: it logs in, drops the screen the login's state opened, then moves the session
 * to the meter, either directly or through an order's arriving screen. Each screen on the way is
 * built from the intent the app last started, because Robolectric records starts without creating
 * the activities. dataWith copies the server's data.json with one change, so a test can alter the
 * tariffs or the server's prefs. The tests then click the meter's buttons and check the meter's
 * state, the dialogs and the packets the server receives.
 */
package rhen.taxiandroid.ngui

import android.Manifest
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import app.currency.Currency
import app.currency.MoneyFormats
import android.app.AlertDialog
import android.widget.RadioButton
import android.widget.RadioGroup
import app.menu.BaseMenuActivity
import app.tariff.AbstractTripMeter
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import rhen.taxiandroid.protocol.PacketChangeFlagForAuto
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest
import rhen.taxiandroid.protocol.PacketRatingRequest
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest
import java.io.File
import java.math.BigDecimal

/** A trip on the taximeter screen: start, GPS fixes, paid waiting, pause and stop; the trip reaches the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GpsMeterTest {

    /** The state the login brings has opened its screen, which the test leaves aside. */
    private fun waitForLoginState(logged: LoggedInSession) {
        // Waits until the session has queued the state the login brought.
        idleUntil { logged.session.pendingStates.isEmpty().not() }
        // Taken off the queue so it does not get mixed up with the state the test asks for next.
        logged.session.pendingStates.takePendingState()
        // Forgets the screens started so far, so that startedScreen only finds ones started after
        // this point.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    /**
     * The taximeter screen, opened as the meter's state opens it (or, for an order, as its arriving screen
     * hands the trip on), with GPS on, against a stand-in with this data.
     */
    private fun onMeter(data: File = File("stubs/server/data.json"), orderIdx: Int = 0, test: (LoggedInSession, frmGPSMeter) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // One server per call, started with the given data and stopped by logged.close() in the
        // finally block.
        val logged = LoggedInSession(server = dispatchServer(data = data))
        fun throughTemp() {
            // The session's state passes through frmToMainForm and frmTemp; each one is built from
            // the intent started for it.
            Robolectric.buildActivity(frmToMainForm::class.java, startedScreen(frmToMainForm::class.java)).setup()
            Robolectric.buildActivity(frmTemp::class.java, startedScreen(frmTemp::class.java)).setup()
        }
        try {
            waitForLoginState(logged)
            // With no order the session is switched straight to the meter's state; otherwise the
            // server pushes a state carrying the order index, and the arriving screen's left
            // button hands the trip on.
            if (orderIdx == 0) logged.session.switchScreen(-2, 0) else {
                logged.server.pushState(101, 6, orderIdx)
                throughTemp()
                val arriving = Robolectric.buildActivity(frmOrderArriving::class.java, startedScreen(frmOrderArriving::class.java)).setup().get()
                arriving.onClickBtnLeft(arriving.binding.root)
            }
            // Either path reaches the meter through the same two screens again.
            throughTemp()
            test(logged, Robolectric.buildActivity(frmGPSMeter::class.java, startedScreen(frmGPSMeter::class.java)).setup().get())
        } finally {
            logged.close()
        }
    }

    /** The stand-in's data with a change. */
    private fun dataWith(change: (ObjectNode) -> Unit): File {
        val data = ObjectMapper().readTree(File("stubs/server/data.json")) as ObjectNode
        change(data)
        // Written to a temporary file deleted when the JVM exits, because the server reads its
        // data from a file.
        return File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
    }

    @Test
    fun oneOfSeveralTariffsIsPickedInTheList() {
        val file = dataWith { data ->
            val tariffs = data["tariffs"] as ArrayNode
            // A deep copy of the first tariff with idx 2 and a new name gives the list two
            // entries, and the test picks the second.
            tariffs.add((tariffs[0].deepCopy() as ObjectNode).put("idx", 2).put("name", "Пригород"))
        }
        onMeter(file) { logged, meter ->
            meter.binding.btnStart.performClick()
            // With several tariffs, start first asks for a choice in frmButtonList.
            val pick = startedForResult(meter)
            val list = Robolectric.buildActivity(frmButtonList::class.java, pick.intent).setup().get()
            val grid = list.binding.gridView
            assertEquals(2, grid.adapter.count)
            // Clicks the view of the second row, as a tap on it would.
            grid.adapter.getView(1, null, grid).performClick()
            shadowOf(meter).receiveResult(pick.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
            // The meter now runs with the tariff whose idx is 2.
            assertEquals(2, logged.session.gpsMeter.tariff!!.idx)
            assertEquals(AbstractTripMeter.State.active, logged.session.gpsMeter.state)
        }
    }

    @Test
    fun paidWaitingOffersToSwitchOffAfterTheServersTimeLimit() =
        onMeter(dataWith { (it["prefs"] as ObjectNode).put("paidWaitingAutoOffTimeSec", 6) }) { _, meter ->
            meter.binding.btnStart.performClick()
            // The server's limit is 6 s, which the offer below shows as 0.1 minutes (6 / 60).
            meter.binding.btnWaiting.performClick()
            // Allows up to 20 s for the limit to run out and the offer dialog to show.
            idleUntil(20000) { ShadowDialog.getLatestDialog()?.isShowing == true }
            val offer = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
            assertEquals("Прошло более 0.1 минут с момента включения режима платного ожидания. Отключить режим ожидания?", offer.message)
        }

    @Test
    fun orderTripEndsWithTheRatingTheServerAskedFor() =
        onMeter(dataWith { (it["prefs"] as ObjectNode).put("limDistEnableTax", 0) }, orderIdx = 11) { logged, meter ->
            val b = meter.binding
            // The start button starts the trip and then pauses it; the left button stops the trip
            // and then finishes the order.
            b.btnStart.performClick() // start
            b.btnStart.performClick() // pause
            b.btnLeft.performClick() // stop
            b.btnLeft.performClick() // finish the order
            // Finishing the order opens frmRating, which the order's data asked for.
            val rate = startedForResult(meter)
            assertEquals(frmRating::class.java.name, rate.intent.component!!.className)
            val rating = Robolectric.buildActivity(frmRating::class.java, rate.intent).setup().get()
            // The fourth button gives rating 4.
            rating.onClickBtn4(rating.binding.root)
            shadowOf(meter).receiveResult(rate.intent, shadowOf(rating).resultCode, shadowOf(rating).resultIntent)
            val sent = logged.server.awaitPacket(PacketRatingRequest::class.java)!!
            // The request carries order 11, the index passed to onMeter, and rating 4.
            assertEquals(listOf(11, 4), listOf(sent.orderID, sent.rating))
        }

    @Test
    fun receiptOfTheTripOpensInNews() = onMeter { logged, meter ->
        val b = meter.binding
        b.btnStart.performClick() // start
        b.btnStart.performClick() // pause
        b.btnLeft.performClick() // stop
        // The trip's token, read after stop; both the receipt URL and the fiscal request carry it.
        val token = logged.session.getPrefs().loadTripToken()
        // Allows up to 30 s for the finished trip to reach the server.
        logged.server.awaitPacket(PacketTripFinishedInfoRequest::class.java, 30000)!!
        // Waits until the uploader holds nothing pending for this token before the receipt is
        // asked for.
        idleUntil { !logged.session.gpsMeter.tripUploader.hasPending(token) }
        b.btnFiscal.performClick()
        // Confirms the receipt dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val news = started(meter)
        assertEquals(frmNews::class.java.name, news.component!!.className)
        // The receipt URL is the server's check path followed by the token.
        assertEquals("http://127.0.0.1:7080/check/$token", news.getStringExtra("webpath"))
        assertEquals(token, logged.server.awaitPacket(PacketFiscalCheckRequest::class.java)!!.uuid)
    }

    @Test
    fun meterMenuSendsThePaymentFlag() = onMeter { logged, meter ->
        meter.onClickBtnMenu(meter.binding.btnLeft)
        val menu = Robolectric.buildActivity(frmGpsMeterMenu::class.java, started(meter)).setup().get()
        // getItem can give null for a position; those are dropped before the "Оплата" entry is
        // looked up and run.
        val adapter = menu.binding.menuList.adapter as BaseMenuActivity.MenuAdapter
        (0 until adapter.count * 2).mapNotNull { adapter.getItem(it) }.first { it.title == "Оплата" }.action()
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.radioGroup)
        (group.getChildAt(0) as RadioButton).performClick() // "Да"
        // Choosing the first option sends the flag as true and also stores it in prefs.
        val flag = logged.server.awaitPacket(PacketChangeFlagForAuto::class.java)!!
        assertTrue(flag.isFlagvalue && menu.prefs.isPaymentFlag())
    }

    @Test
    fun tripIsMeteredShownAndSent() {
        // The same setup onMeter does, written out here with the default server data.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val logged = LoggedInSession()
        try {
            // Kept so the meter's state can be checked after each click.
            val meter = logged.session.gpsMeter
            // The meter's state (as the meter's wait dialog asks for it) opens the screen through frmToMainForm and frmTemp.
            waitForLoginState(logged)
            logged.session.switchScreen(-2, 0)
            Robolectric.buildActivity(frmToMainForm::class.java, startedScreen(frmToMainForm::class.java)).setup()
            Robolectric.buildActivity(frmTemp::class.java, startedScreen(frmTemp::class.java)).setup()
            val activity = Robolectric.buildActivity(frmGPSMeter::class.java, startedScreen(frmGPSMeter::class.java)).setup().get()
            val b = activity.binding
            b.btnStart.performClick()
            assertEquals(AbstractTripMeter.State.active, meter.state)
            // While the trip runs, the start button reads "Пауза".
            assertEquals("Пауза", b.btnStart.text.toString())

            // Four satellites in the fix, then a fix every 3 s, 50 m apart at 60 km/h.
            val sky = GnssStatus.Builder()
            for (svid in 1..4) sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 0f, true, true, true, false, 0f, false, 0f)
            lm.simulateGnssStatus(sky.build())
            // Latitude steps of 0.00045° are about 50 m each (0.00045 × about 111 km), so about
            // 150 m over the three steps.
            for (i in 0..3) {
                lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    // Location speed is in metres per second, and 16.7 m/s is about 60 km/h.
                    latitude = 55.75 + i * 0.00045; longitude = 37.61; accuracy = 5f; speed = 16.7f
                    // Each fix is stamped with the current clock time, so the real sleep below
                    // spaces them about 3.1 s apart.
                    time = System.currentTimeMillis()
                })
                // idleUntil { true } idles the looper once, delivering the fix.
                idleUntil { true }
                Thread.sleep(3100)
            }
            assertTrue(meter.recorder.distance > 0.1)

            // Paid waiting is switched on for 2 s and then off again before the pause.
            b.btnWaiting.performClick()
            assertTrue(meter.isWaiting)
            Thread.sleep(2000)
            b.btnWaiting.performClick()
            // Start while the trip runs pauses it.
            b.btnStart.performClick()
            assertEquals(AbstractTripMeter.State.pause, meter.state)
            // The left button on a paused trip stops it, leaving the meter in state none.
            b.btnLeft.performClick()
            assertEquals(AbstractTripMeter.State.none, meter.state)
            // "Стоп" only ends the trip; the route screen is not opened.
            val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
            assertFalse(frmChooseAddress::class.java.name in opened)

            // The cost on screen is the trip's cost the stand-in receives.
            val trip = logged.server.awaitPacket(PacketTripFinishedInfoRequest::class.java, 30000)!!
            // The trip sent to the server carries the token saved in prefs.
            assertEquals(app.let { (it as TaxiApplication).prefs.loadTripToken() }, trip.uuid)
            assertTrue(trip.distance.toDouble() > 0.1)
            // The cost is formatted in roubles, the same way the screen is expected to show it.
            val formats = MoneyFormats(Currency.fromCode("RUB")!!)
            assertEquals(formats.currencyFormatter.formatWithCurrency(BigDecimal(trip.cost)), b.tvCost.text.toString())
        } finally {
            logged.close()
        }
    }
}
