package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.lifecycle.lifecycleScope
import rhen.taxiandroid.ngui.R
import app.withProgress
import app.currency.Currency
import kotlinx.coroutines.launch
import app.currency.MoneyFormats
import rhen.taxiandroid.ngui.databinding.FrmorderpredlagBinding
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketPredlagRequest
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc
import app.model.ProtocolSettings
import app.model.ServerClock
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.Format
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

/**
 * Shows either an offered order or a free order, chosen by the "freeorder" extra. The driver
 * accepts by picking minutes, refuses, or is refused automatically when the countdown ends.
 */
class frmOrderPredlag : BaseActivity<FrmorderpredlagBinding>(
    bindingInflater = FrmorderpredlagBinding::inflate
) {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private val requestMinutes = 1
    private val requestCancel = 2
    private var timer: Timer? = null
    private var secondsLeft = 0
    private var freeOrder = false
    private lateinit var freeOrderRec: OrderRecord
    private lateinit var predlag: PacketPredlagRequest
    private lateinit var predlagResponse: PacketPredlagResponseAcc
    private lateinit var orderRec: OrderRecord
    private var hasPickupTime = false
    private lateinit var predvarMinutes: String
    private var orderHelper: NavAppAdapter? = null

    /**
     * A refused free order only closes the screen and sends nothing to the server.
     */
    private suspend fun handleFreeOrder(accepted: Boolean, res: Int) {
        if (!accepted) {
            finish()
            return
        }
        // Stop the countdown before the network call so it cannot fire a refusal while the request
        // is pending.
        timer?.cancel()
        val record = freeOrderRec
        // res is narrowed to a byte, so only its low 8 bits reach the server.
        val response = withProgress(true) { session.takeFreeOrder(record, res.toByte()) }
        if (!response.isSuccessful) {
            session.showMessage(10, "Ошибка", response.message)
        }
        finish()
    }

    /**
     * An offered order is answered on the server whether it is accepted or refused.
     */
    private suspend fun handlePredlag(accepted: Boolean, res: Int) {
        timer?.cancel()
        val record = predlag.orderRecord
        predlagResponse = withProgress(true) { session.answerPredlag(record, accepted, res) }
        if (!predlagResponse.isSuccessful) {
            session.showMessage(10, "Ошибка", "Ошибка. " + predlagResponse.message)
        }
        // The notifier is told only about orders without a pickup time.
        if (!hasPickupTime) {
            if (accepted) session.getPredlagNotifier().onAccepted() else session.getPredlagNotifier().onRejected()
        }
        finish()
    }

    private suspend fun dispatchResponse(accepted: Boolean, res: Int) {
        if (freeOrder) handleFreeOrder(accepted, res) else handlePredlag(accepted, res)
    }

    private fun updateColors() {
        var headerColor = resources.getColor(R.color.header_day)
        val themeDay = prefs.isDayTheme()
        if (!themeDay) {
            headerColor = resources.getColor(R.color.header_night)
            binding.layoutMain.setBackgroundColor(resources.getColor(R.color.background_night))
            binding.txtFineInfo.setBackgroundColor(resources.getColor(R.color.fine_info_night))
        }
        binding.txtFio.setBackgroundColor(headerColor)
        binding.txtComment.setBackgroundColor(headerColor)
        binding.layoutCost.setBackgroundColor(headerColor)
        binding.txtTo.setBackgroundColor(headerColor)
    }

    private fun bindRecord() {
        if (freeOrder) {
            freeOrderRec = session.getFreeOrderRecord()!!
            orderRec = freeOrderRec
            binding.btnCancel.setText("Назад")
            secondsLeft = 30
        } else {
            predlag = session.getPredlagRequest()
            orderRec = predlag.orderRecord
            secondsLeft = predlag.timeOut
        }
        if (orderRec.idxDistrict != prefs.getCurrentDistrict().idx) {
            binding.txtRegion.text = "Регион: " + prefs.getDistrictName(orderRec.idxDistrict)
            binding.txtRegion.visibility = View.VISIBLE
        } else {
            binding.txtRegion.visibility = View.GONE
        }

        val pickupTime = orderRec.pickupTime
        if (pickupTime != null) {
            val minutes =
                (pickupTime.getTime() - ServerClock.now().time) / (60 * 1000).toLong()
            hasPickupTime = true
            predvarMinutes = minutes.toString()
        } else {
            hasPickupTime = false
        }

        // Values are appended to the label text from the layout, so bindRecord must run only once
        // per view.
        binding.txtComment.text = binding.txtComment.text.toString() + orderRec.comment
        if (orderRec.distance > 0) {
            val df: Format = DecimalFormat("#.#")
            binding.txtFrom.text =
                binding.txtFrom.text.toString() +
                    df.format(orderRec.distance / 1000.0f) +
                    "км. " + orderRec.from
        } else {
            binding.txtFrom.text = binding.txtFrom.text.toString() + orderRec.from
        }
        binding.txtTo.text = binding.txtTo.text.toString() + orderRec.to
        binding.txtPhoneCat.text = binding.txtPhoneCat.text.toString() + orderRec.phoneCat
        binding.txtFio.text = binding.txtFio.text.toString() + orderRec.fio

        if (pickupTime != null) {
            binding.txtPickupTime.visibility = View.VISIBLE
            val cal = Calendar.getInstance()
            // The pickup time is shown in the time zone from the server settings, not the
            // device's. cal[11] is HOUR_OF_DAY and cal[12] is MINUTE.
            cal.timeZone = TimeZone.getTimeZone(ZoneOffset.ofHours(session.getSettings().getTimeZoneHours()))
            cal.time = pickupTime
            binding.txtPickupTime.text = String(
                (binding.txtPickupTime.text.toString() + OrderRecord.normalize(cal[11]) + ":" +
                    OrderRecord.normalize(cal[12])).toCharArray()
            )
        } else {
            binding.txtPickupTime.visibility = View.GONE
        }

        if (orderRec.rating > 0) {
            binding.txtRatingLabel.visibility = View.VISIBLE
            binding.imgRating.visibility = View.VISIBLE
            binding.txtRatingCount.visibility = View.VISIBLE
            if (orderRec.rating == 1) binding.imgRating.setImageResource(R.drawable.rating_1)
            if (orderRec.rating == 2) binding.imgRating.setImageResource(R.drawable.rating_2)
            if (orderRec.rating == 3) binding.imgRating.setImageResource(R.drawable.rating_3)
            if (orderRec.rating == 4) binding.imgRating.setImageResource(R.drawable.rating_4)
            if (orderRec.rating == 5) binding.imgRating.setImageResource(R.drawable.rating_5)
            // Last one and last two digits choose the Russian plural form of the word
            val last = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 1).toInt()
            var last2 = 0
            // last2 stays 0 for counts up to 10. For example, 112 has last2 12 and gets " оценок",
            // while 22 gets " оценки".
            if (orderRec.ratingCnt > 10) {
                last2 = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 2).toInt()
            }
            val word: String = if (last2 in 11..14) " оценок"
            else if (last == 1) " оценка"
            else if (last in 2..4) " оценки"
            else " оценок"
            binding.txtRatingCount.text = "" + orderRec.ratingCnt + word
        } else {
            binding.txtRatingLabel.visibility = View.GONE
            binding.imgRating.visibility = View.GONE
            binding.txtRatingCount.visibility = View.GONE
        }

        if ("" == orderRec.fineInfo) {
            binding.txtFineInfo.visibility = View.GONE
        } else {
            binding.txtFineInfo.visibility = View.VISIBLE
            binding.txtFineInfo.text = orderRec.fineInfo
        }

        val (displayCostCost, displayCostType) = orderRec.displayCostRecord
        // Cost is shown only for a known type and a positive amount. Otherwise layoutCost keeps
        // its layout visibility.
        if (displayCostType != OrderRecord.DisplayCostRecord.Type.UNKNOWN && displayCostCost.compareTo(BigDecimal.ZERO) > 0) {
            // Throws if the configured currency code is not recognised.
            val currency = Currency.fromCode(session.getSettings().getCurrencyCode())!!
            val formats = MoneyFormats(currency)
            binding.layoutCost.visibility = View.VISIBLE
            var formatted = formats.getCurrencyFormatter2().format(displayCostCost)
            if (displayCostType == OrderRecord.DisplayCostRecord.Type.APPROXIMATE) {
                formatted = "≈$formatted"
            }
            binding.txtCost.text = formatted
        }
    }

    private fun stopAlert() {
        TaxiApplication.getApp().soundPlayer.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing minuteTime is sent as 0.
        if (resultCode == RESULT_OK && requestCode == requestMinutes) {
            val minuteTime = data?.getIntExtra("minuteTime", 0)
            lifecycleScope.launch { dispatchResponse(true, minuteTime ?: 0) }
        }
        if (resultCode == RESULT_OK && requestCode == requestCancel) {
            lifecycleScope.launch { dispatchResponse(false, 0) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // The extras are required. Without them the screen throws.
        val b = getIntent().getExtras()!!
        freeOrder = b.getBoolean("freeorder")
        updateColors()
        // bindRecord sets secondsLeft, so it must run before the timer starts.
        bindRecord()
        // Counts down once per second; when time is up the order is refused automatically
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // The TimerTask runs off the UI thread, so the text update is posted to the
                    // view.
                    binding.txtTimer.post { binding.txtTimer.text = "Таймер: " + secondsLeft + " сек." }
                    if (secondsLeft <= 0) {
                        lifecycleScope.launch {
                            dispatchResponse(false, 0)
                            this@frmOrderPredlag.finish()
                        }
                    }
                    secondsLeft = secondsLeft - 1
                }
            }, 0, 1000)
        }
        orderHelper = NavAppAdapter.buildAppAdapter(this, session)
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)

    fun onClickBtnAccept(view: View) {
        var arrivingTime: BigDecimal
        // The alert sound plays only for offered orders.
        if (!freeOrder) stopAlert()
        val intent = Intent(getBaseContext(), frmMinuteList::class.java)
        if (hasPickupTime) {
            intent.putExtra(frmMinuteList.extraIsPredvar, true)
            intent.putExtra(frmMinuteList.extraPredvarMinutes, predvarMinutes)
            // A pre-order sends its minutes until pickup and a zero arriving time. Other orders
            // send the server's arriving time.
            intent.putExtra(frmMinuteList.extraArrivingTime, BigDecimal.ZERO.toString())
        } else {
            if (freeOrder) {
                arrivingTime = session.getFreeOrderRecord()!!.arrivingTimeMinutes
            } else {
                arrivingTime = session.getPredlagRequest().orderRecord.arrivingTimeMinutes
            }
            intent.putExtra(frmMinuteList.extraIsPredvar, false)
            intent.putExtra(frmMinuteList.extraPredvarMinutes, "")
            intent.putExtra(frmMinuteList.extraArrivingTime, arrivingTime.toString())
        }
        startActivityForResult(intent, requestMinutes)
    }

    fun onClickBtnCansel(view: View) {
        // For a free order this button is "Назад". It closes the screen without asking for
        // confirmation.
        if (freeOrder) {
            lifecycleScope.launch { dispatchResponse(false, 0) }
            return
        }
        stopAlert()
        val intent = Intent()
            .setClass(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ОТКАЗ")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", R.drawable.confirm_icon)
            .putExtra("visiblebtn", true)
        // The fine details are passed on so the confirmation screen can show them.
        intent.putExtra("fineinfo", orderRec.fineInfo)
        startActivityForResult(intent, requestCancel)
    }

    fun onClickBtnMap(view: View) {
        // Addresses are packed into a string with the current protocol settings for the map
        // screen.
        val str = AddressRecord.packToStr(orderRec.addressList, ProtocolSettings.current())
        val intent = Intent(getBaseContext(), frmChooseAddress::class.java).putExtra("adrlist", str)
        startActivity(intent)
    }

    companion object
}
