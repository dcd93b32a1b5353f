/*
 * Shows one order from the session's history with a live countdown to its pickup time. onCreate
 * colours the views and appends the order's fields to their existing text. It then starts a Timer
 * that ticks every second off the UI thread and posts each update through txtTimer. The timer is
 * kept in a field so onDestroy can cancel it.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import app.model.ServerClock
import rhen.taxiandroid.ngui.databinding.FrmorderhistoryBinding
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.protocol.OrderRecord
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class frmOrderHistory : BaseActivity<FrmorderhistoryBinding>(FrmorderhistoryBinding::inflate) {
    private fun applyColors() {
        var clrbtnUp = resources.getColor(R.color.btnUp)

        if (!prefs.isDayTheme()) {
            clrbtnUp = resources.getColor(R.color.btnUp_dark)
            binding.layoutMain.setBackgroundColor(resources.getColor(R.color.white))
        }
        binding.txtFio.setBackgroundColor(clrbtnUp)
        binding.txtComment.setBackgroundColor(clrbtnUp)
        binding.txtTo.setBackgroundColor(clrbtnUp)
    }

    /**
     * Each value is appended to the view's existing text, so this runs once per screen, from
     * onCreate. The hidden layout, button and panel are set to GONE so they take no space.
     */
    private fun fillOrder(orderRec: OrderRecord) {
        binding.txtComment.text = binding.txtComment.text.toString() + orderRec.comment
        binding.txtFrom.text = binding.txtFrom.text.toString() + orderRec.from
        binding.txtTo.text = binding.txtTo.text.toString() + orderRec.to
        binding.txtPhone.text = binding.txtPhone.text.toString() + orderRec.phoneCat
        binding.txtFio.text = binding.txtFio.text.toString() + orderRec.fio

        binding.txtStatus.text = binding.txtStatus.text.toString() + orderRec.statusComplete
        binding.layoutHidden.visibility = View.GONE
        binding.btnHidden.visibility = View.GONE
        binding.panelHidden.visibility = View.GONE
    }

    // Time left until (or passed since) the given moment as mm:ss, measured against server time
    fun formatRemaining(untilDate: Date?): String {
        if (untilDate == null) return "n/a"

        val now = ServerClock.now()
        val diffMs = untilDate.time - now.time

        // Long division truncates toward zero, so minutes and seconds carry the same sign as
        // diffMs. For diffMs = -90500, minutes is -1 and seconds is (-90500 + 60000) / 1000 = -30,
        // which prints as -01:30 after abs and the sign step below.
        val minutes = (diffMs / 60000).toInt()
        val seconds = ((diffMs - 60000 * minutes) / 1000).toInt()

        // The mm:ss form covers only gaps under an hour either way. A gap of 3 600 000 ms or more
        // makes minutes reach 60 or -60, and a fixed text is returned instead.
        if (minutes <= -60) {
            return "Прошло более часа"
        } else if (minutes >= 60) {
            return "Осталось более часа"
        } else {
            var sMinutes = abs(minutes).toString()
            var sSeconds = abs(seconds).toString()
            if (sMinutes.length == 1) sMinutes = "0" + sMinutes
            if (sSeconds.length == 1) sSeconds = "0" + sSeconds

            var result: String

            // The sign comes from diffMs, not from minutes or seconds, so a moment 500 ms in the
            // past still shows -00:00.
            if (diffMs < 0) {
                result = "-"
            }
            else {
                result = ""
            }

            result = "$result$sMinutes:$sSeconds сек."
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        applyColors()

        val order = session.getHistoryOrder()
        fillOrder(order)

        // A delay of 0 gives the first tick at once, then one every 1000 ms. TimerTask runs off
        // the UI thread, so the text is set inside post.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                val h: View = binding.txtTimer
                h.post {
                    val pickupTime = order.pickupTime

                    binding.txtTimer.text = "Таймер: " + formatRemaining(pickupTime)
                }
            }
        }, 0L, 1000L)
    }

    // Home and Back keys are swallowed on this screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private var timer: Timer? = null

    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        timer?.cancel()
    }
}
