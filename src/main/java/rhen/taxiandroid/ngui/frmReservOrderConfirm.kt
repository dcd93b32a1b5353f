/*
 * Shows a reserved order on offer and lets the user accept it, refuse it after a confirmation
 * screen, or open its address list in frmChooseAddress. onCreate relabels the buttons, applies
 * colours and takes the order from offeredOrder, and only then fills the views, since both fillers
 * read orderRec. Refusal takes two steps: the cancel button starts frmConfirmation for a result
 * under requestCode, and onActivityResult refuses the order only when that screen returns
 * RESULT_OK. The class and three of its members are open, so a subclass can supply a different
 * order or button behaviour.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import app.model.ProtocolSettings
import app.currency.Currency
import rhen.taxiandroid.ngui.databinding.FrmreservorderpredlagBinding
import app.currency.MoneyFormats
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.OrderRecord.DisplayCostRecord.Type
import java.math.BigDecimal
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.TimeZone

open class frmReservOrderConfirm : BaseActivity<FrmreservorderpredlagBinding>(FrmreservorderpredlagBinding::inflate) {
    /**
     * Set once in onCreate; reading it earlier throws because it is lateinit.
     */
    private lateinit var orderRec: OrderRecord
    /**
     * Matches the confirmation screen's result back to the refusal in onActivityResult.
     */
    private val requestCode = 1

    private fun applyColors() {
        var clrbtnUp = resources.getColor(R.color.btnUp)

        if (!prefs.isDayTheme()) {
            clrbtnUp = resources.getColor(R.color.btnUp_dark)
            binding.layoutMain.setBackgroundColor(resources.getColor(R.color.white))
            binding.txtHeader.setBackgroundColor(resources.getColor(R.color.font_white))
            binding.txtFineInfo.setBackgroundColor(resources.getColor(R.color.font_white))
        } else {
            binding.txtHeader.setTextColor(resources.getColor(R.color.white))
            binding.layoutMain.setBackgroundColor(resources.getColor(R.color.dirhomecolor))
        }

        binding.txtFio.setBackgroundColor(clrbtnUp)
        binding.txtComment.setBackgroundColor(clrbtnUp)
        binding.layoutCost.setBackgroundColor(clrbtnUp)
        binding.txtTo.setBackgroundColor(clrbtnUp)
    }

    private fun fillFields() {
        // The region line appears only for orders from a district other than the current one.
        if (orderRec.idxDistrict != prefs.getCurrentDistrict().idx) {
            binding.txtRegion.text = "Регион: " + prefs.getDistrictName(orderRec.idxDistrict)
            binding.txtRegion.visibility = View.VISIBLE
        } else {
            binding.txtRegion.visibility = View.GONE
        }

        binding.txtComment.text = binding.txtComment.text.toString() + orderRec.comment
        // Distance is taken in metres and shown in km with at most one decimal: 1500 becomes
        // "1.5км. " and 3000 becomes "3км. ".
        if (orderRec.distance > 0) {
            binding.txtFrom.text =
                binding.txtFrom.text.toString() + DecimalFormat("#.#").format(orderRec.distance / 1000.0f) + "км. " + orderRec.from
        } else {
            binding.txtFrom.text = binding.txtFrom.text.toString() + orderRec.from
        }
        binding.txtTo.text = binding.txtTo.text.toString() + orderRec.to
        binding.txtPhone.text = binding.txtPhone.text.toString() + orderRec.phoneCat
        binding.txtFio.text = binding.txtFio.text.toString() + orderRec.fio

        val pickupTime = orderRec.pickupTime
        var sTime = "n/a"
        if (pickupTime != null) {
            val pref = (applicationContext as TaxiApplication).prefs
            // Pickup time is printed in the fixed offset stored in prefs as whole hours, not in
            // the device zone.
            val dateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
            dateFormat.timeZone = TimeZone.getTimeZone(
                ZoneOffset.ofHours(pref.getTimezoneHours())
            )

            sTime = dateFormat.format(pickupTime)
        }

        binding.txtTime.text = "Время: " + sTime

        if (orderRec.rating > 0) {
            binding.lblRating.visibility = View.VISIBLE
            binding.imgRating.visibility = View.VISIBLE
            binding.txtRatingCnt.visibility = View.VISIBLE

            // Only ratings 1 to 5 have a star image; any other positive value leaves imgRating
            // unchanged.
            if (orderRec.rating == 1) binding.imgRating.setImageResource(R.drawable.star_y_1)
            if (orderRec.rating == 2) binding.imgRating.setImageResource(R.drawable.star_y_2)
            if (orderRec.rating == 3) binding.imgRating.setImageResource(R.drawable.star_y_3)
            if (orderRec.rating == 4) binding.imgRating.setImageResource(R.drawable.star_y_4)
            if (orderRec.rating == 5) binding.imgRating.setImageResource(R.drawable.star_y_5)

            // last is the final digit, and prezlast is the final two digits, read only above 10.
            // For example, 21 gives last 1 and prezlast 21, so "21 оценка"; 12 gives prezlast 12,
            // so "12 оценок"; 3 gives "3 оценки".
            val last: Int = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt
                .toString().length - 1).toInt()
            var prezlast = 0

            if (orderRec.ratingCnt > 10) {
                prezlast = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt
                    .toString().length - 2).toInt()
            }
            var textendset = ""

            // Word ending for the rating count, chosen by its last two digits (11 to 14) or its last digit
            if (prezlast in 11..14) textendset += "ок"
            else if (last == 1) textendset += "ка"
            else if (last >= 2 && last <= 4) textendset += "ки"
            else textendset += "ок"
            textendset = " оцен$textendset"
            binding.txtRatingCnt.text = "${orderRec.ratingCnt}$textendset"
        } else {
            binding.lblRating.visibility = View.GONE
            binding.imgRating.visibility = View.GONE
            binding.txtRatingCnt.visibility = View.GONE
        }

        // Fine info is shown only when the order carries non-empty text.
        if ("" == orderRec.fineInfo) {
            binding.txtFineInfo.visibility = View.GONE
        } else {
            binding.txtFineInfo.visibility = View.VISIBLE
            binding.txtFineInfo.text = orderRec.fineInfo
        }

        fillCost()
    }

    private fun fillCost() {
        val (costRec, cst_type) = orderRec.displayCostRecord

        // Cost is shown only for a known type and an amount above zero. compareTo ignores scale,
        // so 0.00 counts as zero. Otherwise layoutCost keeps its visibility as is.
        if (cst_type != Type.UNKNOWN && costRec.compareTo(BigDecimal.ZERO) > 0)
        {
            // The !! throws if the session's currency code has no matching Currency.
            val currencyZaschet = Currency.fromCode(session.getSession().getCurrencyCode())!!
            val moneyFormatsZaschet = MoneyFormats(currencyZaschet)

            binding.layoutCost.visibility = View.VISIBLE

            var strCosts = moneyFormatsZaschet.currencyFormatter.format(costRec)

            // An approximate cost is marked with a leading ≈ ahead of the formatted amount.
            if(cst_type == Type.APPROXIMATE)
            {
                strCosts = "≈" + strCosts;
            }

            binding.txtCost.text = strCosts
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both checks are needed: only the confirmation started by onClickBtnCansel, answered with
        // OK, refuses the reserve order.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            session.refuseReservOrder()
        }
    }

    open fun onClickBtnAccept(view: View) {
        // Any failure while accepting is printed and shown to the user as an error message instead
        // of escaping the click handler.
        try {
            session.acceptReservOrder()
        } catch (e: Exception) {
            e.printStackTrace()
            session.showMessage(
                10,
                "Ошибка",
                "Ошибка. " + e.message
            )
        }
    }

    open fun onClickBtnCansel(view: View) {
        // The confirmation screen gets its button label, question, icon and the order's fine info,
        // and its result comes back to onActivityResult.
        val intent = Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ОТКАЗ")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", R.drawable.img_exclamation_white)
            .putExtra("visiblebtn", true)
            .putExtra("fineinfo", orderRec.fineInfo)
        startActivityForResult(intent, requestCode)
    }

    fun onClickBtnMap(view: View) {
        // The address list is packed into one string with the current protocol settings and passed
        // as "adrlist"; no result is expected back.
        val adrlst: String = AddressRecord
            .packToStr(orderRec.addressList, ProtocolSettings.current())
        val intent = Intent(
            baseContext,
            frmChooseAddress::class.java
        ).putExtra("adrlist", adrlst)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        binding.btnCansel.text = "Отказ"
        binding.btnCansel.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(
                this,
                R.drawable.btn_otkaz
            ), null, null, null
        )
        binding.btnAccept.text = "Подтвердить"

        applyColors()

        // Must come before fillFields, which reads orderRec throughout.
        orderRec = offeredOrder()

        fillFields()
    }

    open fun offeredOrder(): OrderRecord {
        // Reports the offer as shown on every call, so a recreated screen reports it again before
        // returning the offered order.
        session.getOrderControl().onReservOrderShown()
        return session.getReservOrderOffer().getOrder()
    }

    // Home and Back keys are swallowed on this screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
