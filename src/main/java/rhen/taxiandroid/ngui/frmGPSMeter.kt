/*
 * Drives the taxi meter screen for the session's current order, keeping its view in step with the
 * shared TripMeter and session.orderState. A one-second Timer posts each tick to the main thread,
 * where updateTariffInfo redraws the caption, cost, credit line, distance and time, then calls
 * updateButtons. Button clicks go through startMode for start, pause and resume, and through
 * onClickBtnLeft for stop, route and finish. Every action calls updateButtons, which recomputes
 * pageState from the meter. Results from the tariff picker, alarm confirmation and rating screen
 * return through onActivityResult by request code, and receipt tasks report back through
 * onTaskComplete. onCreate must assign gpsMeter, the auto-off dialog and statusBar before the
 * first updateTariffInfo.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import app.currency.Currency
import app.currency.MoneyFormats
import app.autooff.AutoOffDetector
import app.autooff.TripMeter
import logging.LoggerFactory
import app.tariff.AbstractTripMeter
import app.model.ProtocolSettings
import app.model.ServerClock
import app.model.SoundPlayer
import app.model.ViewUtils

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.MessageFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import tasks.BaseTask
import tasks.FiscalCheckTask
import tasks.TaskListener
import tasks.TaskRunner

import rhen.taxiandroid.comm.ChatMessageStore
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.ngui.databinding.FrmgpsmeterBinding
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_OK
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_SUBSTATE_ORDER_CONFIRM
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_SUBSTATE_ORDER_INPLACE
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_SUBSTATE_ORDER_TAXOMETER_START
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP

/**
 * Hosts the meter as a view-bound Activity and acts as TaskListener, so finished fiscal check
 * tasks report to onTaskComplete.
 */
class frmGPSMeter : BaseActivity<FrmgpsmeterBinding>(FrmgpsmeterBinding::inflate), TaskListener
{
    // Snapshot of gpsMeter.state, refreshed by updateButtons and seeded in onCreate; startMode and
    // onClickBtnLeft call updateButtons first so their branches see the current state.
    private  var pageState: AbstractTripMeter.State? = null
    // Request codes for startActivityForResult; onActivityResult acts only when resultCode is
    // RESULT_OK and the code matches one of these.
    private val requestPickTariff = 1
    private val requestAlarm = 2
    private val requestRating = 4
    // Reference moment for checkOldState; it is cleared in onCreate and again when the age check
    // fires, and the check is skipped while it is null.
    private var lastTime: Date? = null
    // True only while onResetClick's startMode call runs, which makes showWaitDialogOrSet ask a
    // question instead of starting directly.
    private var fromUser: Boolean = false
    // Threshold that checkOldState compares with the number of seconds elapsed since lastTime.
    val maxWaitMinutes = 180

    private val logger = LoggerFactory.getLogger(frmGPSMeter::class.java)

    lateinit var statusBar: STATUSBAR

    // Ticks once per second after startTimer; cancelled in onDestroy.
    private var timer: Timer? = null
    lateinit var gpsMeter: TripMeter
    // Cost text color read from the layout in onCreate; updateTariffInfo restores it whenever the
    // signal is good and the meter is not stopped.
    private var defaultTextColor: Int = 0
    lateinit var orderHelper: NavAppAdapter
    // Built lazily by showWaitDialogOrSet on first use and reused afterwards.
    private var waitDialog: AlertDialog? = null

     // Offers to leave paid waiting when the auto-off detector trips; createWaitDialog must run
     // before the first updateTariffInfo, which reads isShowing on it.
     lateinit var dialogOfferCancelWaitingMode: AlertDialog

    companion object

    // Builds the dialog but does not show it; the positive button, labelled as cancel, only
    // dismisses, while the negative one starts the meter in paid waiting through
    // confirmWaitTimeout.
    private fun showWaitTimeoutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Бесплатное время ожидания вышло. Запустить таксометр в режиме платного ожидания?")
            .setCancelable(true)
            .setPositiveButton("Отмена", ::dismissWaitTimeoutDialog)
            .setNegativeButton("Запустить", ::confirmWaitTimeout)
        waitDialog = builder.create()
    }

    private fun dismissWaitTimeoutDialog(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
    }

    private fun confirmWaitTimeout(dialog: DialogInterface, id: Int)
    {
        // fromUser is already false by the time the button is clicked, so this call goes straight
        // to setWaitingMode(true) instead of reopening the dialog.
        startMode(true)
        dialog.dismiss()
    }

    // The listeners are fields so that onCreate attaches these instances; each one passes the
    // clicked view to its handler.
    private val waitModeListener = View.OnClickListener { onToggleWaitClick(it) }

    private val fiscalClickListener = View.OnClickListener { onFiscalClick(it) }

    private val addPointListener = View.OnClickListener { onAddPointClick(it) }

    private val resetListener = View.OnClickListener { onResetClick(it) }

    lateinit var soundPlayer: SoundPlayer

    // Receipt machinery created in onCreate: the dialog is given to TaskRunner and to each execute
    // call, and fiscalFailed is set on failure and passed into the next FiscalCheckTask.
    private  var fiscalProgressDialog: ProgressDialog? = null
    private  var fiscalTasks: TaskRunner? = null
    private var fiscalFailed = false

    // Waiting is switched off before leaving. When askRating is set, the order is finished
    // only after the rating screen returns RESULT_OK.
    private fun openRatingOrFinish() {
        gpsMeter.setWaiting(false)

        if ((prefs.isAskRating() && gpsMeter.orderId > 0) || prefs.isAskRating()) {
            val intent = Intent().setClass(this, frmRating::class.java)
            startActivityForResult(intent, requestRating)
            return
        }
        session.finishOrder()
    }

    // Reads a bitmap from the logo folder under prefs.dataPath; any Throwable, such as a missing
    // file or failed decode, is logged and becomes null, which onCreate passes unchanged to the
    // ImageView and the session.
    private fun loadRemoteLogo(nameLogo: String): Bitmap? {
        val path = "${prefs.dataPath}logo/$nameLogo"
        try {
            val fileInputStream = FileInputStream(path)
            val bis = BufferedInputStream(fileInputStream)
            val bm = BitmapFactory.decodeStream(bis)
            bis.close()
            fileInputStream.close()
            return bm
        } catch (e: Throwable) {
            logger.error("getRemoteImage: $path", e)
            return null
        }
    }

    // Refreshes the on-address flag and blocks the start only when a tariff is already chosen (idx
    // not -1); with idx -1 the trip may start anywhere. The warning is shown through
    // session.showMessage.
    private fun checkAddressValid(): Boolean {
        session.gpsMeter.checkAddress()

        if (!session.gpsMeter.isOnAddress() && (gpsMeter.tarificator.idx != -1)) {
            session.showMessage("Внимание!!!", "Вы находитесь не по адресу!")
            return false
        }

        return true
    }

    // True when any tariff condition has a non-zero route cost change; signum counts negative
    // changes as well as positive ones.
    private fun hasCostChange(list: List<TariffCond>) = list.any {
            it.tarificator.costChangeRoute.signum() != 0
        }

    private fun onWaitButtonClick() {
        startMode()
    }

    // One-button message, used when no GPS data is available to add a waypoint.
    private fun showInfoDialog(title: String, msg: String) {
        AlertDialog.Builder(this).setTitle(title)
            .setMessage(msg).setPositiveButton("ОК", ::dismissInfoDialog).show()
    }

    private fun dismissInfoDialog(dialogInterface: DialogInterface, i: Int)
    {
        dialogInterface.dismiss()
    }

    // The pause and info panels share one area and exactly one of them is visible; INVISIBLE,
    // unlike GONE, keeps the hidden panel's space, so the layout does not shift.
    private fun setPauseViewVisible(visible: Boolean) {
        if (visible)
        {
            binding.pausePanel.visibility = View.VISIBLE
            binding.infoPanel.visibility = View.INVISIBLE
        }
        else
        {
            binding.pausePanel.visibility = View.INVISIBLE
            binding.infoPanel.visibility = View.VISIBLE
        }
    }

    // Uses the tariff's own taxCaption when it is non-empty and otherwise a default template, then
    // fills every %...% placeholder from the tarificator and the order's payment type.
    private fun fillTariffText(formats: MoneyFormats, tarificator: Tarificator)
    {
        val paymenttype = session.orderState.order.paymenttype
        // costidle divided by 60 and rounded HALF_UP to two decimals, e.g. 125 gives 2.08; this
        // per-minute figure feeds the default caption and %wait%.
        val costMinute = tarificator.costidle.divide(BigDecimal(60), 2,
            RoundingMode.HALF_UP)
        val capt = tarificator.taxCaption.takeIf {
            it.isNotEmpty() } ?: MessageFormat.format(
            "{0}/км\n{1}/мин\nОплата: {2}",
            formats.currencyFormatter.format(tarificator.costkm),
            formats.currencyFormatter.format(costMinute),
            formats.paymentTypeFormat.format(paymenttype)
        )
        // Every placeholder ends with %, so a short key such as %wait% does not match inside
        // %waith%, and %timefreewaiting% does not match inside %timefreewaitingm%; the order of
        // the replacements therefore does not matter.
        var caption: String =
            capt.replace("%dv%", formats.numberFormat.format(tarificator.costkm))
        caption =
            caption.replace("%wait%", formats.numberFormat.format(costMinute))
        caption =
            caption.replace(
                "%waith%",
                formats.numberFormat.format(tarificator.costidle)
            )
        caption =
            caption.replace(
                "%pos%",
                formats.numberFormat.format(tarificator.costposad)
            )
        caption =
            caption.replace("%min%", formats.numberFormat.format(tarificator.mincost))
        caption =
            caption.replace(
                "%free%",
                formats.numberFormat.format(tarificator.maxFreeStandTime)
            )
        caption =
            caption.replace(
                "%paytype%",
                formats.paymentTypeFormat.format(paymenttype)
            )
        caption =
            caption.replace(
                "%timefreewaiting%",
                formats.numberFormat.format(tarificator.timeFreeWaiting)
            )
        caption =
            caption.replace(
                "%timefreewaitingm%",
                formats.numberFormat.format(
                    BigDecimal(tarificator.timeFreeWaiting).divide(BigDecimal(60),
                        1, RoundingMode.HALF_UP)
                )
            )
        caption =
            caption.replace(
                "%costwaiting%",
                formats.numberFormat.format(
                    tarificator.costWaiting.divide(BigDecimal(60), 2, RoundingMode.HALF_UP)
                )
            )
        caption =
            caption.replace(
                "%costwaitingh%",
                formats.numberFormat.format(tarificator.costWaiting)
            )
        // Removes carriage returns, so a template with CRLF line ends breaks only on the newline.
        caption = caption.replace(0x0D.toChar().toString(), "")
        binding.tvTariffCaption.text = caption
        binding.tvTariffName.text = tarificator.name
    }

    // Starts the trip on the meter, in paid waiting when the flag is set, and refreshes the
    // buttons at once rather than on the next tick.
    private fun setWaitingMode(isWaitingMode: Boolean)
    {
        gpsMeter.startTrip(isWaitingMode)
        updateButtons()
    }

    // The Timer thread does no UI work itself. Each tick, starting immediately and repeating every
    // 1000 ms, posts checkOldState to the main thread through tvTime.
    private fun startTimer() {
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    binding.tvTime.post {

                    checkOldState() }
                }
            }, 0, 1_000)

        }
    }

    // Runs on every tick; updateTariffInfo also ends in updateButtons, so the whole screen is
    // redrawn once per second.
    private fun checkOldState() {
        updateTariffInfo()

        // Restore the order state when the stored moment is too old
        if (lastTime != null)
        {
            // Elapsed whole seconds between the server clock and lastTime; lastTime is cleared
            // before restoreState so the restore happens only once.
            val time = (ServerClock.now().time / 1000) - (lastTime!!.time / 1000)
            if (time > maxWaitMinutes) {
                lastTime = null
                logger.info("CatchError 25 OldState = " + session.orderState.state + ",OldSubState = " + session.orderState.subState)
                session.restoreState(session.orderState.state, session.orderState.subState)
            }
        }
    }

    // Sets every button's text, icon, visibility and enabled flag from gpsMeter.state and
    // session.orderState. Repeated calls give the same result, and it runs after nearly every
    // action and on each tick.
    private fun updateButtons() {

        pageState = gpsMeter.state

        if (pageState == AbstractTripMeter.State.none)
        {
            binding.btnStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F)
            // With no trip running, the left button's role follows the substate: back to the order
            // before the start, route once the meter substate is started, back after a stop, and
            // route when the order state is OK.
            if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_INPLACE || session.orderState.subState == CLIENT_SUBSTATE_ORDER_CONFIRM) {
                binding.btnLeft.text = "К заказу"
                binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.back),
                    null, null, null
                )
            }
            else if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_START) {
                binding.btnLeft.text = "Маршрут"
                binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.route),
                    null, null, null
                )
            }
            else if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP) {
                binding.btnLeft.text = "Назад"
                binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.back),
                    null, null, null
                )
                // After a stop, Start may be disabled so a paid order cannot be restarted; see
                // updateWaitButtonEnabled.
                updateWaitButtonEnabled()
            }
            else if (session.orderState.state == CLIENT_STATE_OK) {
                binding.btnLeft.text = "Маршрут"
                binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.route),
                    null, null, null
                )
            }

            binding.btnStart.text = "Старт"
            binding.btnStart.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.drawable.start),
                null, null, null
            )
        }

        if (pageState == AbstractTripMeter.State.active)
        {
            binding.btnStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F)

            binding.btnLeft.text = "Маршрут"
            binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.drawable.route),
                null, null, null
            )

            binding.btnStart.text = "Пауза"
            binding.btnStart.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.drawable.pause), null, null,
                null
            )
            binding.btnStart.isEnabled = true

        }

        if (pageState == AbstractTripMeter.State.pause)
        {
            // Smaller text so that the longer resume label fits on one line.
            binding.btnStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            binding.btnLeft.text = "Стоп"
            binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.drawable.stop),
                null, null, null
            )
            binding.btnStart.maxLines = 1
            binding.btnStart.text = "Продолжить"

            binding.btnStart.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.drawable.resume),
                null, null, null
            )

            updateWaitButtonEnabled()
        }

        // These three calls set btnAddPoint, btnWaiting and btnChat, whose visibility the
        // container checks below read, so they must run first.
        updateTariffButton()
        updateCostWaitingHighlight()
        updateChatButton()

        // The meter button row is shown only while a trip exists and the add-point or waiting
        // button is visible; otherwise it is GONE and frees its space.
        if ((gpsMeter.state != AbstractTripMeter.State.none) && ((binding.btnAddPoint.visibility != View.INVISIBLE) || (binding.btnWaiting.visibility != View.INVISIBLE)))
            binding.layoutMeterButtons.visibility = View.VISIBLE
        else
            binding.layoutMeterButtons.visibility = View.GONE

        if (gpsMeter.state == AbstractTripMeter.State.none &&
            session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
        {
            // The receipt button can appear only after a stop with no trip running: PROBABLY shows
            // it disabled, ASK and REQ show it enabled, and any other mode hides it.
            if (session.fiscalMode in setOf(
                    Session.FiscalMode.PROBABLY,
                    Session.FiscalMode.ASK,
                    Session.FiscalMode.REQ
                )
            ) {
                binding.btnFiscal.visibility = View.VISIBLE
                binding.btnFiscal.isEnabled = session.fiscalMode in setOf(
                    Session.FiscalMode.ASK,
                    Session.FiscalMode.REQ
                )
            }
            else
            {
                binding.btnFiscal.visibility = View.INVISIBLE
                binding.btnFiscal.isEnabled = false
            }
        }
        else
        {
            binding.btnFiscal.visibility = View.INVISIBLE
            binding.btnFiscal.isEnabled = false
        }

        // updateWaitVisibility must come before the check below, which reads btnStartWaiting
        // together with btnFiscal.
        updateWaitVisibility()
        if ((binding.btnFiscal.visibility == View.INVISIBLE) &&
                (binding.btnStartWaiting.visibility == View.INVISIBLE))
            binding.layoutOrderButtons.visibility = View.GONE
        else
            binding.layoutOrderButtons.visibility = View.VISIBLE
        // The chat row stays visible while the chat button or its placeholder is visible.
        ViewUtils.setVisible(binding.layoutChat,  ViewUtils.isVisible(binding.btnChat) || ViewUtils.isVisible(binding.btnPlaceholder))
    }

    // Hidden when the order has no chat or the meter is stopped. When the button is shown, the
    // unread icon takes priority, then the day-theme default, then the plain chat icon. The
    // LiveData observer in onCreate calls this again when messages arrive.
    private fun updateChatButton() {
        val btnChat = ViewUtils.showIf(binding.btnChat, session.orderState.order.isChatAvailable
                && session.orderState.subState != CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
        if (!ViewUtils.isVisible(btnChat))
            return
        val unreadMsg: Boolean = ChatMessageStore.hasUnread()
        val icon = ContextCompat.getDrawable(btnChat.context,
            if (unreadMsg) R.drawable.chat_unread else if (prefs.isDayTheme) android.R.drawable.btn_default else R.drawable.chat)
        btnChat.background = icon
        // The listener is set again on each call and opens the client chat screen.
        btnChat.setOnClickListener {
            openChat()
        }
    }

    private fun openChat() {
        val intent = Intent(this, frmClientChat::class.java)
        startActivity(intent)
    }

    // Shown only for an active trip whose tariff has both a non-empty polygon list and a non-empty
    // tariffing matrix, or any route cost change; && binds tighter than ||, so the two grid checks
    // form one group.
    private fun updateTariffButton() {
        if ((pageState == AbstractTripMeter.State.active) && (gpsMeter.tariff != null)) {
            if ((gpsMeter.tariff!!.gpsTariffGrid.polygonList.isNotEmpty()) && (gpsMeter.tariff!!.gpsTariffGrid.tariffingMatrix.isNotEmpty()) ||
                hasCostChange(gpsMeter.tariff!!.tariffcondList)
            ) {
                binding.btnAddPoint.visibility = View.VISIBLE
                return
            }
        }

        binding.btnAddPoint.visibility = View.INVISIBLE
    }

    // Disables Start only when the finished order id saved in prefs equals this order's id, no
    // trip is running and restarts are forbidden; otherwise Start stays enabled.
    private fun updateWaitButtonEnabled() {
        val isPayedTariff =
            prefs.getFinishedOrderId() == gpsMeter.orderId && gpsMeter.state == AbstractTripMeter.State.none
        binding.btnStart.isEnabled = !isPayedTariff || !prefs.isRestartForbidden()
    }

    // The paid-waiting start button appears only before a stop and with no trip running. A
    // taxWaitTime of 0 hides it; otherwise the order's isCanTaxWaitTime decides whether it is
    // enabled.
    private fun updateWaitVisibility() {
        if ((gpsMeter.state == AbstractTripMeter.State.none) &&
            (session.orderState.subState != CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
        ) {
            if (session.settings.taxWaitTime == 0)
                binding.btnStartWaiting.visibility = View.INVISIBLE
            else
                binding.btnStartWaiting.visibility = View.VISIBLE

            binding.btnStartWaiting.isEnabled = session.orderState.order.isCanTaxWaitTime
        }
        else
        {
            binding.btnStartWaiting.visibility = View.INVISIBLE
        }
    }

    // The waiting toggle exists only during an active trip on a tariff with non-zero costWaiting;
    // its tint is applied later on the UI queue through post.
    private fun updateCostWaitingHighlight() {
        if ((gpsMeter.tarificator.costWaiting.compareTo(BigDecimal.ZERO) != 0) && (pageState == AbstractTripMeter.State.active)) {
            binding.btnWaiting.visibility = View.VISIBLE
             binding.btnWaiting.post { updateCostWaitingColor() }
        } else
            binding.btnWaiting.visibility = View.INVISIBLE
    }

    // Tints the background while waiting is on and clears the tint otherwise, so the button
    // follows gpsMeter.isWaiting after each toggle.
    private fun updateCostWaitingColor() {
        if (gpsMeter.isWaiting)
            binding.btnWaiting.background.setColorFilter(
                resources.getColor(R.color.waitingActive),
                    PorterDuff.Mode.SRC_ATOP
            )
        else
            binding.btnWaiting.background.clearColorFilter()
    }

    // Refused while trip data for the saved trip token is still pending upload, or while a payment
    // is running. In ASK mode without a receipt URL the driver confirms first; otherwise the task
    // starts at once.
    private fun onFiscalClick(view: View)
    {
        if (gpsMeter.tripUploader.hasPending(prefs.loadTripToken())) {
            Toast.makeText(
                this, "Данные о поездке еще не отправлены!",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (session.isPaymentInProgress()) {
            Toast.makeText(this, "Идет оплата!", Toast.LENGTH_SHORT).show()
            return
        }

        logger.info("fiscal_click, order=" + session.orderState.order)
        if ((session.fiscalMode == Session.FiscalMode.ASK) && session.orderState.order.fiscalUrl.isEmpty())
        {
            AlertDialog.Builder(this)
                .setTitle("Внимание")
                .setMessage("Сформировать чек?")
                .setPositiveButton("Ок", ::confirmFiscalCheck)
                .setNegativeButton("Отмена", ::dismissFiscalDialog)
                .show()
        }
        else
            fiscalTasks!!.execute(
            FiscalCheckTask(fiscalFailed),
            fiscalProgressDialog!!
        )
    }

    // Refreshes the status bar, tariff caption, cost color and amount, credit line, distance and
    // time, and publishes the cost; it then handles a tariff switch and the auto-off prompt and
    // finally updates the buttons.
    private fun updateTariffInfo() {
        statusBar.refresh()

        val currency = Currency.fromCode(session.settings.currencyCode)!!
        val formats = MoneyFormats(currency)

        val tarificator = gpsMeter.tarificator

        fillTariffText(formats, tarificator)

        if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
            binding.tvCost.setBackgroundColor(resources.getColor(R.color.completedBackground))

        // The bad-signal color takes priority over the completed color; startMode clears the
        // completed background set above when a new trip starts.
        if (gpsMeter.signal == AbstractTripMeter.GpsSignal.BadSignal)
            binding.tvCost.setTextColor(resources.getColor(R.color.badSignal))
        else
        {
            if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
                binding.tvCost.setTextColor(resources.getColor(R.color.completedText))
            else
                binding.tvCost.setTextColor(defaultTextColor)
        }

        // The displayed amount starts as rawCost and switches to gpsMeter.cost only after a stop
        // on an order with a credit limit; without a limit rawCost is shown.
        var sumToPay = gpsMeter.rawCost
        val currentOrder = session.orderState.order
        val hasFixedLimit = currentOrder.maxcredit.compareTo(BigDecimal.ZERO) != 0
        val hasPercentLimit = currentOrder.maxcredit_percent.compareTo(BigDecimal.ZERO) != 0

        binding.tvCredit.let { textView ->
            if (!hasFixedLimit && !hasPercentLimit)
            {
                textView.visibility = View.GONE
            }
            else
            {
                // After a stop the credit line shows the full price from rawCost, while the large
                // figure switches to cost.
                if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
                {
                    textView.text = MessageFormat.format("Полная стоимость: {0}.", formats.currencyFormatter.format(sumToPay))
                    sumToPay = gpsMeter.cost
                }
                else
                {
                    // Payment type 1 uses contract wording and other types use bonus wording; each
                    // shows the fixed limit, the percent, or both joined by a second clause.
                    // Example: type 2, maxcredit 0 and maxcredit_percent 20 pick the bonus percent
                    // template.
                    val format = when (currentOrder.paymenttype)
                    {
                        1 -> {
                            var montText = ""
                            if (hasFixedLimit)
                                montText = "Оплата по договору до {0}"

                            if (hasPercentLimit)
                            montText = if (hasFixedLimit)
                                "$montText или {1,number,percent}"
                            else
                                "Скидка {1,number,percent}"

                            montText
                        }
                        else -> {
                            var montText = ""
                            if (hasFixedLimit) {
                                montText = "Оплата бонусами до {0}"
                            }
                            if (hasPercentLimit) {
                                montText = if (hasFixedLimit)
                                    "$montText или {1,number,percent}"
                                else
                                    "Оплата бонусами до {1,number,percent}"
                            }
                            montText
                        }
                    }
                    // {0} receives the formatted fixed limit and {1} the percent as a fraction,
                    // because MessageFormat's percent style multiplies by 100; 20 becomes 0.20 and
                    // prints as 20%.
                    textView.text = MessageFormat.format(
                        format,
                        formats.currencyFormatter.format(currentOrder.maxcredit),
                        currentOrder.maxcredit_percent.divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
                    )
                }
                textView.visibility = View.VISIBLE
            }
        }

        // The pattern 0.# keeps at most one decimal, e.g. 12.34 is shown as 12.3.
        binding.tvDistance.text =  MessageFormat.format("Расстояние: {0,number,0.#} км.", gpsMeter.recorder.distance)

        binding.tvTime.text =  MessageFormat.format("Время в пути: {0}", formats.timeFormat.format(gpsMeter.recorderTime))

        val result = formats.currencyFormatter.formatWithCurrency(sumToPay)

        binding.tvCost.text = result
        // The session receives both the text and the color currently applied to tvCost.
        session.publishCost(result, binding.tvCost.currentTextColor)

        // isFixed acts as a one-shot flag: clearing it here means the tariff toast and sound play
        // once per change.
        if (gpsMeter.isFixed)
        {
            gpsMeter.setFixed(false)
            Toast.makeText(this, tarificator.name, Toast.LENGTH_LONG).show()
            soundPlayer.playTariffChanged()
        }

        // While the detector reports a stop reason, the prompt opens once with an alert sound, and
        // on each tick its negative button shows the remaining seconds. When the reason returns to
        // NONE, an open prompt is closed.
        val taxiMeter = gpsMeter.autoOffDetector
        if (taxiMeter.state != AutoOffDetector.StopReason.NONE) {
            if (!dialogOfferCancelWaitingMode.isShowing) {
                val msg =
                    if (taxiMeter.state == AutoOffDetector.StopReason.DISTANCE) "Вы начали движение. Отключить режим ожидания?"
                    else {
                        // timeLimit is divided by 60 to one decimal with trailing zeros stripped,
                        // e.g. 300 gives 5.0, shown as 5; a null timeLimit is replaced by 5.
                        val limitMinutes = taxiMeter.timeLimit ?: 5
                        val minutesFormatted = BigDecimal(limitMinutes)
                            .divide(BigDecimal(60), 1, RoundingMode.HALF_UP)
                            .stripTrailingZeros().toPlainString()

                        "Прошло более $minutesFormatted минут с момента включения режима платного ожидания. Отключить режим ожидания?"
                    }
                dialogOfferCancelWaitingMode.setMessage(msg)
                dialogOfferCancelWaitingMode.show()
                TaxiApplication.getApp().soundPlayer.playAlert()
            }
            val counter = taxiMeter.remainingSeconds
            // getButton returns null until the dialog has been created, so a safe call is used.
            val disableButton = dialogOfferCancelWaitingMode.getButton(DialogInterface.BUTTON_NEGATIVE)
            disableButton?.text = "Отключить ($counter)"
        } else {
            if (dialogOfferCancelWaitingMode.isShowing)
                dialogOfferCancelWaitingMode.dismiss()
        }
        // The buttons are refreshed last, after all the state changes above.
        updateButtons()
    }

    // The confirmed ASK-mode receipt runs the same task as the direct path in onFiscalClick.
    private fun confirmFiscalCheck(dialog: DialogInterface, id: Int)
    {
        fiscalTasks!!.execute(
            FiscalCheckTask(fiscalFailed),
            fiscalProgressDialog!!
        )
    }

    private fun dismissFiscalDialog(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
    }

    // checkWaypoint decides the prompt: NoData shows an error, Timed warns how many minutes old
    // the last fix is, and any other state asks to add the point. Both confirmations call
    // addWaypoint.
    private fun onAddPointClick(view: View) {
        val state = gpsMeter.checkWaypoint()

        if (state is TripMeter.WaypointState.NoData) {
            showInfoDialog("Ошибка", "Нет данных GPS для сохранения промежуточной точки")
        }
        else
        {
            if (state is TripMeter.WaypointState.Timed) {
                AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setMessage(
                        String.format(
                            "С момента получения последней координаты прошло %s минут(а). Зафиксировать координату?",
                            state.minutes
                        )
                    )
                    .setPositiveButton("Ок", ::confirmCostWaiting)
                    .setNegativeButton("Отмена", ::dismissCostWaitingDialog)
                    .show()
            }
            else
            {
                AlertDialog.Builder(this)
                    .setTitle("Добавить точку заезда?")
                    .setMessage("Это повлияет на расчет стоймости поездки")
                    .setPositiveButton("Добавить", ::confirmAddPoint)
                    .setNegativeButton("Отмена", ::dismissAddPointDialog)
                    .show()
            }
        }
    }

    private fun confirmCostWaiting(dialog: DialogInterface, id: Int)
    {
        gpsMeter.addWaypoint()
    }

    private fun dismissCostWaitingDialog(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
    }

    private fun confirmAddPoint(dialog: DialogInterface, id: Int)
    {
        gpsMeter.addWaypoint()
    }

    private fun dismissAddPointDialog(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
    }

    // fromUser is raised only for this call, so startMode asks the timeout question through
    // showWaitDialogOrSet instead of starting; it is reset right away because the answer arrives
    // later.
    private fun onResetClick(view: View) {
        fromUser = true
        startMode()
        fromUser = false
    }

    // Flips waiting on the meter and refreshes the buttons so the waiting tint changes at once.
    private fun onToggleWaitClick(view: View) {
        gpsMeter.startWaiting(!gpsMeter.isWaiting)
        updateButtons()
    }

    // In REQ mode without a receipt URL the driver chooses: yes runs the receipt task, no goes on
    // to rating or finishing, and cancel stays on the screen.
    private fun onLeftClickCheck()
    {
        if ((session.fiscalMode == Session.FiscalMode.REQ) &&
            session.orderState.order.fiscalUrl.isEmpty())
        {
            AlertDialog.Builder(this)
                .setTitle("Внимание")
                .setMessage("Сформировать чек?")
                .setPositiveButton("Да", ::confirmFiscalRequest)
                .setNegativeButton("Нет", ::declineFiscalRequest)
                .setNeutralButton("Отмена", ::dismissFiscalRequest)
                .show()
        }
        else
            openRatingOrFinish()
    }

    private fun confirmFiscalRequest(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
        // A successful receipt opens in onTaskComplete but does not finish the order. On the next
        // left click fiscalUrl is set, so this prompt is skipped.
        fiscalTasks!!.execute(
            FiscalCheckTask(fiscalFailed),
            fiscalProgressDialog!!
        )
    }

    private fun declineFiscalRequest(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
        openRatingOrFinish()
    }

    private fun dismissFiscalRequest(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
    }

    // Called from code, it starts the trip directly. When the driver pressed the reset button, it
    // shows the paid-waiting question instead.
    private fun showWaitDialogOrSet(isStartInWaitingMode: Boolean)
    {
        if (fromUser) {
            if (waitDialog == null) {
                showWaitTimeoutDialog()
            }
            waitDialog!!.show()
        } else {
            setWaitingMode(isStartInWaitingMode)
        }
    }

    // The positive button, labelled as cancel, resets the detector and keeps waiting on; the
    // negative button turns waiting off and refreshes the buttons.
    private fun createWaitDialog()
    {
        dialogOfferCancelWaitingMode = AlertDialog.Builder(this)
            .setMessage("Вы начали движение. Отключить режим ожидания?")
            .setCancelable(true)
            .setPositiveButton("Отмена", ::confirmStopWait)
            .setNegativeButton("Отключить", ::disableWaitMode)
            .create()
    }

    private fun confirmStopWait(dialog: DialogInterface, id: Int)
    {
        gpsMeter.autoOffDetector.reset()
        dialog.dismiss()
    }

    private fun disableWaitMode(dialog: DialogInterface, id: Int)
    {
        gpsMeter.startWaiting(false)
        updateButtons()
        dialog.dismiss()
    }


    // Main Start/Pause/Resume action. With no trip it refuses off-address starts and disabled GPS.
    // If no tariff is chosen, a single stored tariff is applied directly, several open the picker
    // whose result arrives in onActivityResult, and none does nothing. An active trip pauses and a
    // paused one resumes, each toggling the pause panel.
    fun startMode(isStartInWaitingMode: Boolean = false) {
        // Refreshes pageState before branching.
        updateButtons()

        if (pageState == AbstractTripMeter.State.none)
        {
            if (!checkAddressValid())
                return

            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            var noGps =!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            if (noGps) {
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Включите GPS")
                    .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return
            }
            if (gpsMeter.tarificator.idx == -1)
            {
                val tariffs = prefs.tariffs()
                if (tariffs.size != 0) {
                    if (tariffs.size == 1) {
                        gpsMeter.setTariff(tariffs[0])
                        showWaitDialogOrSet(false)
                    } else {
                        startActivityForResult(
                            Intent(
                                this,
                                frmButtonList::class.java
                            ), requestPickTariff
                        )
                    }
                }
            }
            else
            {
                showWaitDialogOrSet(isStartInWaitingMode)
            }
            // Clears the completed background that updateTariffInfo sets after a stop.
            binding.tvCost.setBackgroundColor(0)
        }
        else if (pageState == AbstractTripMeter.State.active)
        {
            setPauseViewVisible(true)
            gpsMeter.pause()
        }
        else if (pageState == AbstractTripMeter.State.pause)
        {
            setPauseViewVisible(false)
            gpsMeter.resume()
        }
        // Shows the new state immediately.
        updateButtons()
    }

    // Handles FiscalCheckTask only. A null result shows a toast and an Error shows the server text
    // or a fallback; both mark fiscalFailed. Success opens the receipt page in frmNews and stores
    // the URL on the order, after which the ASK and REQ prompts no longer appear.
    override fun onTaskComplete(task: BaseTask)
    {
        if (task is FiscalCheckTask) {
            val item = task.result
            if (item == null) {
                Toast.makeText(
                    this, "Ошибка при формировании чека",
                    Toast.LENGTH_SHORT
                ).show()
                fiscalFailed = true
                return
            }
            if (item is PacketFiscalCheckResponse.FiscalCheckResult.Error) {
                AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Ошибка формирования чека")
                    .setMessage(
                        item.errMsg
                            ?: "Непредвиденная ошибка, обратитесь к администрации"
                    )
                    .setPositiveButton(android.R.string.ok, null).show()
                fiscalFailed = true
            } else if (item is PacketFiscalCheckResponse.FiscalCheckResult.Success) {
                val intent = Intent(
                    this,
                    frmNews::class.java
                ).putExtra("showtype", 7).putExtra(
                    "webpath",
                    item.url
                )
                startActivity(intent)
                session.orderState.order.fiscalUrl = item.url
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // The alarm activates only when the confirmation returns RESULT_OK and sendAlarm reports
        // success.
        if (resultCode == Activity.RESULT_OK && requestCode == requestAlarm) {
            if (session.sendAlarm(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"))
                session.alarm.activate()
        }

        if (resultCode == Activity.RESULT_OK && requestCode == requestPickTariff) {
            // Missing data gives null, which matches no tariff, so nothing starts; a matching idx
            // sets that tariff and starts the trip outside paid waiting.
            val idx = data?.getIntExtra("idx", -1)

            for (tariff in prefs.tariffs())
                if (idx == tariff.idx) {
                    gpsMeter.setTariff(tariff)
                    showWaitDialogOrSet(false)
                }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == requestRating) {
            // Missing data or a missing extra gives a rating of 0, which is still sent before the
            // order is finished.
            val rate = data?.getIntExtra("rate", 0) ?: 0
            session.sendRating(gpsMeter.orderId, rate)

            session.finishOrder()
        }
    }

    // The confirmation screen's result returns under requestAlarm.
    fun onClickBtnAlarm(view: View) {
        val intent = Intent(baseContext, frmConfirmation::class.java)
            .putExtra("namebutton", "ТРЕВОГА")
            .putExtra("text", "ВЫ УВЕРЕНЫ?")
            .putExtra("iconid", R.drawable.alarm)
            .putExtra("visiblebtn", true)
        startActivityForResult(intent, requestAlarm)
    }

    // The left button's role follows pageState. After a stop it leads to receipt, rating or
    // finish; before the start, at the address or confirm substate, it returns to the order; while
    // active, or idle with state OK, it opens the route list; while paused it stops the trip.
    fun onClickBtnLeft(view: View)
    {
        updateButtons()

        if (pageState == AbstractTripMeter.State.none)
        {
            if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP) {
                onLeftClickCheck()
                return
            }

            if (session.orderState.subState == CLIENT_SUBSTATE_ORDER_INPLACE ||
                session.orderState.subState == CLIENT_SUBSTATE_ORDER_CONFIRM) {
                logger.info("CatchError 24 OldState = " + session.orderState.state + ",OldSubState = " + session.orderState.subState)
                session.restoreState(session.orderState.state, session.orderState.subState)
                return
            }
        }

        // An idle screen reaches here only when its substate matched none of the returns above.
        if ((pageState == AbstractTripMeter.State.active) || (pageState == AbstractTripMeter.State.none && session.orderState.state == CLIENT_STATE_OK))
        {
            // The address list is packed into a string with the current protocol settings for the
            // address screen.
            val list = AddressRecord.packToStr(session.orderState.order.addressList,
                ProtocolSettings.current())
            val intent = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", list)
            startActivity(intent)
        }

        if (pageState == AbstractTripMeter.State.pause)
        {
            setPauseViewVisible(false)
            // A new token is stored before finishTrip; onFiscalClick later checks tripUploader for
            // pending data under this token.
            val uid = UUID.randomUUID().toString()
            prefs.saveTripToken(uid)
            gpsMeter.finishTrip()

            // Announces both rawCost and cost in the order's currency, with the tariff's sounds
            // when a tariff is set.
            soundPlayer.announceTripCost(gpsMeter.rawCost, gpsMeter.cost, session.settings.currencyCode, gpsMeter.tariff?.taxometrSounds)

            // Refreshes immediately so the stopped state and final cost show without waiting for
            // the tick.
            updateTariffInfo()
        }

        updateButtons()
    }

    fun onClickBtnMenu(view: View) {
        startActivity(Intent(baseContext, frmGpsMeterMenu::class.java))
    }

    // The theme and window flags are set before super.onCreate; binding is used only after that
    // call.
    override fun onCreate(savedInstanceState: Bundle?) {
        if (TaxiApplication.getApp().prefs.isDayTheme) {
            setTheme(R.style.AppTheme_Day)
        } else {
            setTheme(R.style.AppTheme_Night)
        }

        // Set by the caller to start the meter in paid waiting right after setup.
        val autoRunInWaitMode =
            intent.getBooleanExtra("param_auto_run_in_wait_mode", false)

        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestWindowFeature(Window.FEATURE_PROGRESS)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        binding.btnFiscal.setOnClickListener(fiscalClickListener)

        binding.btnStart.setOnClickListener { onWaitButtonClick() }

        binding.btnLeft.maxLines = 1

        binding.btnStart.maxLines = 1

        // Read before any code changes the cost color.
        defaultTextColor = binding.tvCost.textColors.defaultColor

        binding.btnWaiting.setOnClickListener(waitModeListener)

        binding.btnAddPoint.setOnClickListener(addPointListener)

        binding.btnStartWaiting.setOnClickListener(resetListener)

        lastTime = null
        soundPlayer = TaxiApplication.getApp().soundPlayer

        // One progress dialog is shared by TaskRunner and every fiscal execute call.
        fiscalProgressDialog =
            ProgressDialog(
                this,
                ProgressDialog.THEME_HOLO_LIGHT
            )
        fiscalTasks = TaskRunner(
            this,
            fiscalProgressDialog!!
        )

        createWaitDialog()

        gpsMeter = session.gpsMeter

        // Seeding pageState lets a trip that is already paused when the screen opens show the
        // pause panel.
        pageState = gpsMeter.state

        // Without a logo name no file is read, and null clears the image and the session logo.
        val remoteLogo = gpsMeter.logoName?.let { loadRemoteLogo(it) }
        binding.ivLogo.setImageBitmap(remoteLogo)
        session.setLogo(remoteLogo)

        if (pageState == AbstractTripMeter.State.pause)
            setPauseViewVisible(true)

        statusBar = STATUSBAR(this)

        binding.layoutStatusBar.addView(statusBar)

        // Needs gpsMeter, dialogOfferCancelWaitingMode and statusBar, all assigned above; it runs
        // once before the timer so the screen is filled immediately.
        updateTariffInfo()
        updateButtons()
        // Started once per onCreate and cancelled in onDestroy.
        startTimer()

        // fromUser is false here, so startMode starts directly unless a tariff must be picked or a
        // check fails.
        if (autoRunInWaitMode)
            startMode(true)

        orderHelper = NavAppAdapter.buildAppAdapter(this, session)

        // The observer is tied to this activity's lifecycle.
        val messagesLiveData = ChatMessageStore.getMessagesLiveData()
        messagesLiveData.observe(
            this,
            Observer<PacketListClientChatMessagesResponse?> { updateChatButton() }      // Изменение вида кнопки чата при получении сообщения
        )
    }

    // Cancels the tick so no more work is posted to the views, dismisses the dialogs this activity
    // owns, and cancels a fiscal task that is still running.
    override fun onDestroy() {
        super.onDestroy()

        binding.layoutStatusBar.removeView(statusBar)
        timer?.cancel()
        waitDialog?.dismiss()

        dialogOfferCancelWaitingMode.dismiss()
        val task: AsyncTask<*, *, *>? =
            fiscalTasks!!.currentTask
        if ((task != null) && !task.isCancelled) {
            task.cancel(true)
        }
    }

    // Back, Home and Search return true, so their default handling does not run; other keys go to
    // the base class.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()

        soundPlayer.setEnabled(false)
    }

    // The status bar attaches on start and detaches on stop, matching the visible part of the
    // lifecycle; attach runs before super.onStart.
    override fun onStart() {
        statusBar.attach(this)

        super.onStart()
    }

    override fun onStop() {
        statusBar.detach(this)

        super.onStop()
    }
}
