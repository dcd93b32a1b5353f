/*
 * Inflates the debt banner into itself, fills its two texts from NpdDebtInfo and opens the news
 * screen when the details button is tapped.
 */
package app.res

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import rhen.taxiandroid.ngui.databinding.DebtBannerBinding

import rhen.taxiandroid.ngui.frmNews
import rhen.taxiandroid.protocol.PacketPrefsCommon

class DebtBannerView(context: Context) : RelativeLayout(context) {

    /**
     * Passing true attaches the inflated views as children of this banner, so no addView call is
     * needed.
     */
    private val binding = DebtBannerBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.detailsButton.setOnClickListener {
            openNewsScreen(this, it)
        }
    }

    fun showDebtInfo(data: PacketPrefsCommon.NpdDebtInfo) {
        // Amounts go in through their default string form, with no rounding or grouping applied
        // here.
        binding.unpaidText.text = "Налог к оплате: ${data.unpaidAmount} ₽"
        binding.debtText.text = "В том числе просрочено: ${data.debtAmount} ₽"
    }

    private fun openNewsScreen(banner: DebtBannerView, view: View) {
        val intent = Intent(banner.context, frmNews::class.java)
            .putExtra("showtype", 8)
        banner.context.startActivity(intent)
    }

}
