/*
 * Shows the driver a screen for the current order: district, pickup and drop-off addresses,
 * client, category, comment, status, cost, rating and a pickup timer, plus a chat button and a
 * left button that either goes back or loads the order into the meter. onCreate saves each label's
 * layout text as a prefix. It then starts refreshPeriodically, which redraws the screen from
 * session.order.current() once per second through updateOrderInfo, statusBar.refresh and
 * showWaitTimeDialog. An order listener restarts that loop whenever the order changes. onDestroy
 * unregisters the listener, stops the loop and dismisses any wait dialog.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import app.currency.MoneyFormats
import app.model.ServerClock
import app.model.ViewUtils
import app.currency.Currency
import rhen.taxiandroid.comm.ChatMessageStore
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.ngui.databinding.FrmorderarrivingBinding
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.OrderRecord.DisplayCostRecord
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Date
import kotlin.math.abs
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER_CONFIRM_SEND
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER_TAKEN
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_SUBSTATE_ORDER_CONFIRM
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_SUBSTATE_ORDER_INPLACE

class frmOrderArriving : BaseActivity<FrmorderarrivingBinding>(FrmorderarrivingBinding::inflate) {
    private val log = logging.LoggerFactory.getLogger(frmOrderArriving::class.java)

    /**
     * Created and added to statusBarHost in onCreate, attached in onStart and detached in onStop,
     * so it must not be touched before onCreate runs.
     */
    private lateinit var statusBar: StatusBarView
    /**
     * Created with the constructing thread's looper, and it drives the one-second refresh loop;
     * the order listener also posts onto it, so both redraw paths run on that thread.
     */
    private val handler: Handler = Handler()
    /**
     * Built on first need and then reused, so the once-a-second refresh never stacks several
     * copies of the dialog.
     */
    private var waitTimeDialog: AlertDialog? = null

    /**
     * The text each label has in the layout, saved in onCreate and reused on every refresh as a
     * fixed prefix before the order value.
     */
    private lateinit var strCommentsBeg : String
    private lateinit var strFromBeg : String
    private lateinit var strToBeg : String
    private lateinit var strCategoryBeg : String
    private lateinit var strClientBeg : String
    private lateinit var strStatusBeg : String


    /**
     * Runs every refresh, so it shows the dialog only when it is not already on screen. If the
     * meter asks for wait confirmation but the order cannot charge waiting time, it clears the
     * confirmation flag instead.
     */
    private fun showWaitTimeDialog() {
        val curOrder = session.order.current()
        if (session.meter.isWaitConfirmed()) {
            if (curOrder.isCanTaxWaitTime) {
                if (this.waitTimeDialog == null) {
                    this.waitTimeDialog = session.meter.buildWaitDialog(this)
                }
                waitTimeDialog?.let { waitTimeDialog ->
                    if (!waitTimeDialog.isShowing) {
                        session.screen.showHint()
                        waitTimeDialog.show()
                    }
                }
            } else {
                session.meter.setConfirmed(false)
            }
        }
    }

    private fun showCost() {
        // Nothing is drawn for an UNKNOWN type or a cost of zero or below, and costLayout is not
        // hidden here in those cases.
        val (cost, costType) = session.order.current().displayCostRecord
        if (costType != DisplayCostRecord.Type.UNKNOWN) {
            if (cost > BigDecimal.ZERO) {
                // The currency code in settings must resolve; otherwise the !! throws a
                // NullPointerException.
                val currency = Currency.byCode(session.settings.currencyCode())!!
                val moneyFormats = MoneyFormats(currency)

                binding.costLayout.visibility = View.VISIBLE
                val costStr = moneyFormats.getCurrencyFormatter2().format(cost)
                binding.costText.text = when (costType) {
                    // An approximate cost gets a "≈" prefix, so a formatted cost of, say, 350
                    // shows as "≈350"; an exact cost shows unprefixed.
                    DisplayCostRecord.Type.APPROXIMATE -> "≈$costStr"
                    else -> costStr
                }
            }
        }
    }

    private fun updateOrderInfo() {
        val curOrder = session.order.current()

        // The district line appears only when the order is outside the driver's home district.
        if (curOrder.idxDistrict != prefs.homeDistrict().idx) {
            binding.districtText.text = "Регион: " + prefs.districtName(curOrder.idxDistrict)
            binding.districtText.visibility = View.VISIBLE
        } else {
            binding.districtText.visibility = View.GONE
        }

        binding.commentsText.text = "$strCommentsBeg${curOrder.comment}"

        binding.toText.text = "$strToBeg${curOrder.to}"

        binding.categoryText.text = "$strCategoryBeg${curOrder.phoneCat}"

        binding.clientText.text = "$strClientBeg${curOrder.fio}"

        binding.statusText.text = "$strStatusBeg${curOrder.statusComplete}"

        if (session.order.state() == CLIENT_STATE_ORDER) {
            binding.chipMeterLabel.text = "Таксометр"
            binding.chipMeterLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            val meterDistance = session.meter.distToOrder
            session.meter.checkAddress()

            // A distance prefix is added only outside meter mode and when distToOrder is positive.
            // For example, 1520 m is formatted with "#.#" as "1.5км.", using the default locale's
            // decimal separator.
            if (prefs.isMeterMode || meterDistance <= 0) {
                binding.fromText.text = "$strFromBeg ${curOrder.from}"
            } else {
                binding.fromText.text = "$strFromBeg${DecimalFormat("#.#").format(meterDistance / 1000.0)}км. ${curOrder.from}"
            }
            binding.timerText.text = "Таймер: " + formatPickupTime(curOrder.pickupTime)

        } else {
            // In every state other than CLIENT_STATE_ORDER, the left chip becomes a back button,
            // and the distance comes from the order record instead of the meter.
            binding.chipMeterLabel.text = "Назад"
            binding.chipMeterLabel.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.back_icon), null, null, null)
            binding.fromText.text = "$strFromBeg${DecimalFormat("#.#").format(curOrder.distance / 1000f)}км. ${curOrder.from}"
            binding.timerText.text = "Таймер: Ждите подтверждения заказа"
        }

        updateRating()
        showCost()

    }

    private fun updateRating() {
        val curOrder = session.order.current()
        val state = session.order.state()
        // The rating shows only in states 0, 12 or 121 and only when the order carries a positive
        // rating; rating values outside 1–5 leave the icon's previous image.
        if ((state == 0 || state == 12 || state == 121) && curOrder.rating > 0) {
            binding.ratingLayout.visibility = View.VISIBLE
            binding.ratingIcon.visibility = View.VISIBLE
            binding.ratingText.visibility = View.VISIBLE
            if (curOrder.rating == 1) {
                binding.ratingIcon.setImageResource(R.drawable.rating_1)
            }
            if (curOrder.rating == 2) {
                binding.ratingIcon.setImageResource(R.drawable.rating_2)
            }
            if (curOrder.rating == 3) {
                binding.ratingIcon.setImageResource(R.drawable.rating_3)
            }
            if (curOrder.rating == 4) {
                binding.ratingIcon.setImageResource(R.drawable.rating_4)
            }
            if (curOrder.rating == 5) {
                binding.ratingIcon.setImageResource(R.drawable.rating_5)
            }

            // Picks the Russian plural form from the count's last digit, treating endings 11–19
            // separately. For 21: lastOne 1, lastCouple 21, giving "оценка". For 12: lastCouple
            // 12, giving "оценок". For 3: lastCouple stays 0 and lastOne is 3, giving "оценки".
            var lastCouple = 0;       // последние 2 цифры
            val lastOne = (curOrder.ratingCnt.toString().substring(curOrder.ratingCnt.toString().length - 1)).toInt()
            if (curOrder.ratingCnt > 10)
                lastCouple = (curOrder.ratingCnt.toString().substring(curOrder.ratingCnt.toString().length - 2)).toInt()

            var ratingEnd = ""
            if (!(lastCouple > 10 && lastCouple < 20)) {        // от 11 до 19 исключений быть не может
                ratingEnd = if (lastOne == 1) " оцен" + "ка"
                else if (lastOne in 2..4) " оцен" + "ки"
                else " оцен" + "ок"
            } else {
                ratingEnd = " оцен" + "ок"
            }
            binding.ratingText.text = "${curOrder.ratingCnt}$ratingEnd"
        } else {
            binding.ratingLayout.visibility = View.GONE
            binding.ratingIcon.visibility = View.GONE
            binding.ratingText.visibility = View.GONE
        }
    }

    private fun updateColors() {
        var backgroundColor = resources.getColor(R.color.defaultColor)
        // Only the night theme recolours the header; the day theme keeps the layout's own header
        // background.
        if (!prefs.isDayTheme) {
            backgroundColor = resources.getColor(R.color.alternateColor)
            binding.headerBackground.setBackgroundColor(
                resources.getColor(R.color.backgroundColor)
            )
        }
        binding.clientText.setBackgroundColor(backgroundColor)
        binding.commentsText.setBackgroundColor(backgroundColor)
        binding.costLayout.setBackgroundColor(backgroundColor)
        binding.toText.setBackgroundColor(backgroundColor)
    }

    private fun updateChatButton() {
        // The chat button is visible only when the order allows chat and the order state is 6 or
        // 7; the !! assumes applyVisibleIf hands the view back.
        val button = ViewUtils.applyVisibleIf(
            this.binding.btnChat,
            (session.order.current().isChatAvailable &&
                    listOf(6, 7).contains(session.order.state()))
        )!!

        if (!ViewUtils.isVisible(button)) {
            return
        }

        val hasUnreadMessages = ChatMessageStore.hasUnread()
        // Unread messages take priority over the theme when choosing the background.
        button.setBackground(
            ContextCompat.getDrawable(
                button.context,
                when {
                    hasUnreadMessages -> R.drawable.chat_button_background
                    prefs.isDayTheme -> android.R.drawable.btn_default
                    else -> R.drawable.chat_button_background_alt
                }
            )
        )

        button.setOnClickListener {
            this.startActivity(Intent(this, frmClientChat::class.java))
        }

        // The surrounding layout is hidden when neither the chat button nor the placeholder is
        // visible.
        ViewUtils.setVisibleIf(binding.chatLayout, ViewUtils.isVisible(binding.btnChat) || ViewUtils.isVisible(binding.btnPlaceholder))
    }

    private fun refreshAll() {
        updateOrderInfo()
        statusBar.refresh()
        showWaitTimeDialog()
    }

    private fun refreshPeriodically() {
        refreshAll()
        // Pending posts are cleared before a new one is scheduled, so a listener call that
        // restarts the loop never leaves two one-second chains running.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ refreshPeriodically() }, 1000)
    }

    /**
     * Order updates may arrive off the UI thread, so this posts the refresh onto the handler
     * instead of drawing directly.
     */
    private val orderListener: (OrderRecord) -> Unit = {
        handler.post { refreshPeriodically() }
    }

    override fun onStart() {
        statusBar.attach(this)
        super.onStart()
        // Runs on each start so the chat button reflects messages that arrived while the screen
        // was stopped.
        updateChatButton()
    }

    override fun onStop() {
        log.debug("CatchError 27 OldState = ${session.order.state()}" +
                ",OldSubState = ${session.order.subState()}")
        statusBar.detach(this)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log.debug("CatchError 26 OldState = ${session.order.state()}" +
                ",OldSubState = ${session.order.subState()}")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        statusBar = StatusBarView(this)
        binding.statusBarHost.addView(statusBar)

        binding.chipMeterLabel.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.back_icon), null, null, null)
        binding.chipMeterLabel.setOnClickListener(this::onClickBtnLeft)
        binding.menuButton.setOnClickListener(this::onClickBtnMenu)

        // These must be captured before refreshPeriodically, which overwrites the texts and reads
        // these lateinit fields; reading them earlier would throw
        // UninitializedPropertyAccessException.
        strCommentsBeg = binding.commentsText.text.toString()
        strFromBeg = binding.fromText.text.toString()
        strToBeg = binding.toText.text.toString()
        strCategoryBeg = binding.categoryText.text.toString()
        strClientBeg = binding.clientText.text.toString()
        strStatusBeg = binding.statusText.text.toString()

        updateColors()

        refreshPeriodically()

        session.order.listeners.add(orderListener)

        // Bound to this activity's lifecycle, so chat button updates stop automatically when it is
        // destroyed.
        ChatMessageStore.getMessagesLiveData().observe(this) {
            updateChatButton()
        }
    }

    override fun onDestroy() {
        log.debug("CatchError 28 OldState = ${session.order.state()}" +
                ",OldSubState = ${session.order.subState()}")
        super.onDestroy()

        binding.statusBarHost.removeView(statusBar)

        // Removing the listener and the handler callbacks stops refreshes against a destroyed
        // activity, and dismissing the dialog avoids leaking its window.
        session.order.listeners.remove(orderListener)

        handler.removeCallbacksAndMessages(null)

        waitTimeDialog?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes HOME and BACK key events, so the back key does not leave this screen; the left
        // chip is the way out.
        return if (keyCode == KeyEvent.KEYCODE_HOME
            || keyCode == KeyEvent.KEYCODE_BACK
        ) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    fun formatPickupTime(untilDate: Date?): String {
        return untilDate?.let {
            val interval = it.time - ServerClock.now().time
            // Despite the names, hours holds whole minutes and minutes holds the remaining
            // seconds, so the result reads mm:ss. For interval 125000 ms: 2 and 5 give "02:05
            // сек.". For -125000 ms: -2 and -5 give "-02:05 сек.". A null date gives "n/a".
            var hours = (interval / (1000 * 60)).toInt()
            var minutes = ((interval - (1000 * 60 * hours)) / 1000).toInt()
            // Sixty or more whole minutes in either direction collapses to a text message instead
            // of a timer.
            if (hours <= -60) {
                "Прошло более часа"
            } else if (hours >= 60) {
                "Осталось более часа"
            } else {
                var hoursStr = abs(hours).toString()
                var minutesStr = abs(minutes).toString()
                if (hoursStr.length == 1) hoursStr = "0$hoursStr"
                if (minutesStr.length == 1) minutesStr = "0$minutesStr"
                (if (interval >= 0) "$hoursStr:$minutesStr"
                else "-$hoursStr:$minutesStr") + " сек."
            }
        } ?: "n/a"
    }

    fun onClickBtnLeft(view: View) {
        val curOrder = session.order.current()
        // While the order is taken or its confirmation is sent, the button just navigates back.
        if (session.order.state() == CLIENT_STATE_ORDER_TAKEN || session.order.state() == CLIENT_STATE_ORDER_CONFIRM_SEND) {
            log.debug("CatchError 19 OldState = ${session.order.state()}" +
                    ",OldSubState = ${session.order.subState()}")
            session.navigate(0, 0)
        } else {
            // In other states only these three substates load the order's tariff, index and logo
            // into the meter; any other substate makes the click do nothing.
            if (session.order.subState() == 0
                || session.order.subState() == CLIENT_SUBSTATE_ORDER_INPLACE
                || session.order.subState() == CLIENT_SUBSTATE_ORDER_CONFIRM) {
                session.meter.setTariff(curOrder.tariff)
                session.meter.zone = curOrder.idx
                session.meter.setLogo(curOrder.nameLogo)
                // The meter is reset before navigating, so the next screen starts this order's trip
                // with its tariff, index and logo.
                session.meter.reset()
                log.debug("CatchError 20 OldState = ${session.order.state()}" +
                        ",OldSubState = ${session.order.subState()}")
                session.navigate(-2, 0)
            }
        }
    }

    fun onClickBtnMenu(view: View) {
        // Opens the meter menu on top of this screen without finishing it, so the refresh loop
        // keeps running underneath.
        startActivity(Intent(baseContext, frmGpsMeterMenu::class.java))
    }
}
