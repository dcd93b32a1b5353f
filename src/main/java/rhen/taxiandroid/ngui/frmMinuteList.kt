/*
 * The list of minute values is built once in onCreate from the intent extras, and each row shows a
 * value followed by "мин.". The tapped position returns the value at that same position in the
 * list.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import rhen.taxiandroid.ngui.databinding.MessageListBinding
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Picks the minutes to the client for an order that frmOrderPredlag accepts: the minutes until
 * pickup for a pre-order, otherwise the server's arriving time and the usual choices. Returns
 * RESULT_OK with the Int extra "minuteTime".
 */
class frmMinuteList : BaseActivity<MessageListBinding>(MessageListBinding::inflate) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val minutes = if (intent.getBooleanExtra(extraIsPredvar, false)) {
            // For a pre-order there is only one choice. A missing or non-numeric extra throws
            // here.
            listOf(intent.getStringExtra(extraPredvarMinutes)!!.toInt())
        } else {
            // The arriving time is rounded up to whole minutes: "4.2" gives 5. A result of 0 or
            // less is dropped. Then distinct removes the repeat in the fixed choices, so 5 gives
            // [5, 3, 10, 15, 20, 30].
            val arriving = BigDecimal(intent.getStringExtra(extraArrivingTime)).setScale(0, RoundingMode.UP).toInt()
            (listOf(arriving).filter { it > 0 } + listOf(3, 5, 10, 15, 20, 30)).distinct()
        }
        binding.emptyText.visibility = View.GONE
        binding.gridView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, minutes.map { "$it мин." })
        binding.gridView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("minuteTime", minutes[position]))
            finish()
        }
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    companion object {
        const val extraIsPredvar = "ispredvar"
        const val extraPredvarMinutes = "predvarminutes"
        const val extraArrivingTime = "arrivingtime"
    }
}
