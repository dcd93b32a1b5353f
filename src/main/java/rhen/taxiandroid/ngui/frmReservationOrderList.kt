/*
 * Shows the driver's list of reservation orders fetched through session, and polls the server
 * again 5 s after each load for as long as the screen exists. loadOrders runs the fetch on the IO
 * dispatcher, shows the result through showOrders, and then queues the next poll on handler.
 * Tapping a row stores that order in session and opens frmReservOrderPredlag. An RESULT_OK reply
 * from that screen forces an immediate reload. OrderAdapter diffs each new list against the shown
 * one by idx, so only changed rows are rebound.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.model.ServerClock
import app.currency.MoneyFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.currency.Currency
import rhen.taxiandroid.ngui.databinding.FrmreservationlistorderBinding
import rhen.taxiandroid.ngui.databinding.OrderItemBinding
import rhen.taxiandroid.protocol.OrderRecord
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import java.math.BigDecimal
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

/**
 * The screen's binding is inflated by the base class from FrmreservationlistorderBinding.
 */
class frmReservationOrderList : BaseActivity<FrmreservationlistorderBinding>(FrmreservationlistorderBinding::inflate) {
    /**
     * Assigned in onCreate before the first reloadOrders call, so showOrders never reaches it
     * uninitialized.
     */
    private lateinit var adapter: OrderAdapter
    /**
     * Bound to the main looper, so delayed reloads run on the UI thread. scheduleReload,
     * reloadOrders and onDestroy share it, and removeCallbacksAndMessages(null) drops every
     * pending post.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Matched in onActivityResult to recognise the reply from frmReservOrderPredlag.
     */
    private val reserveRequestCode = 1

    /**
     * The order goes into session before the next screen starts, so that screen can read it as the
     * current order.
     */
    private fun itemClick(or: OrderRecord) {
        session.setCurrentOrder(or)
        val intent = Intent(this, frmReservOrderPredlag::class.java)
        intent.putExtra("freeorder", true)
        startActivityForResult(intent, reserveRequestCode)
    }

    /**
     * Dropping the queued poll first keeps an explicit reload from being followed by an early
     * extra one. A load already in flight is not cancelled.
     */
    private fun reloadOrders(needIndicator: Boolean) {
        handler.removeCallbacksAndMessages(null)
        loadOrders(needIndicator)
    }

    // Poll the list again after 5 seconds
    private fun scheduleReload() {
        // Only one delayed reload is ever queued; replacing it keeps the polling interval steady
        // at 5000 ms after each load.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ reloadOrders(false) }, 5000L)
    }

    /**
     * The hide action sits in finally, so it runs even when getReservationOrders throws. That
     * exception then leaves the coroutine before scheduleReload is reached.
     */
    private fun loadOrders(needIndicator: Boolean) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main, RefreshScreenAction(needIndicator, this@frmReservationOrderList))
            val orders = try {
                withContext(Dispatchers.IO) { session.getReservationOrders() }
            } finally {
                withContext(Dispatchers.Main, HideScreenAction(needIndicator, this@frmReservationOrderList))
            }
            // A null result (the request failed) leaves the current list on screen until the next
            // poll.
            if (orders != null) {
                showOrders(orders)
            }
            // Runs after every load that returns, with or without a list, and so keeps the polling
            // loop going.
            scheduleReload()
        }
    }

    /**
     * A cancelled or failed reply from the reservation screen leaves the regular polling as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == reserveRequestCode) {
            reloadOrders(true)
        }
    }

    /**
     * An empty list still goes to setItems, so the adapter removes the old rows behind emptyView.
     */
    private fun showOrders(orderList: List<OrderRecord>) {
        if (orderList.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.orderRecycler.visibility = View.INVISIBLE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.orderRecycler.visibility = View.VISIBLE
        }

        adapter.setItems(orderList)
    }

    /**
     * Closes the screen without setting a result.
     */
    fun onClickBtnCansel(view: View) {
        finish()
    }

    /**
     * Removing the queued reload stops it firing after the activity is gone. lifecycleScope
     * cancels a coroutine that is still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, hence before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding.titleText.text = "Предварительные заказы"
        // Read later by onCreate and by every row bind to choose day or night colours.
        prefs = (applicationContext as TaxiApplication).prefs

        binding.orderRecycler.setBackgroundColor(
            resources.getColor(
                if (prefs.isNightMode()) R.color.listBackgroundNight else R.color.listBackgroundDay
            )
        )

        adapter = OrderAdapter(::itemClick)

        val recyclerView =
            binding.orderRecycler
        recyclerView.setAdapter(adapter)

        // Only this first load and post-result reloads show the indicator. Timed polls pass false.
        reloadOrders(true)

    }

    /**
     * Declared inner so rows can use the activity's prefs, session and resources.
     */
    private inner class OrderAdapter(
        private val clickItem: (OrderRecord) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Starts empty, so the first setItems diff inserts every row.
         */
        private var orders: List<OrderRecord> = ArrayList()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder =
            OrderViewHolder(
                OrderItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )

        override fun getItemCount(): Int = orders.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is OrderViewHolder) {
                holder.bind(getItem(position))
            }
        }

        override fun getItemId(position: Int): Long = orders[position].idx.toLong()

        fun getItem(position: Int): OrderRecord = orders[position]

        /**
         * The diff is computed against the old list before orders is replaced. Dispatching after
         * the assignment lets RecyclerView see the new size. Example: old idx [1, 2] and new [2,
         * 3] remove row 1, insert row 3, and rebind 2 only if its record changed.
         */
        fun setItems(value: List<OrderRecord>) {
            val diff = DiffUtil.calculateDiff(OrderDiffCallback(orders, value))
            orders = value
            diff.dispatchUpdatesTo(this)
        }

        private inner class OrderDiffCallback(
            private val oldList: List<OrderRecord>,
            private val newList: List<OrderRecord>
        ) : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size

            override fun getNewListSize(): Int = newList.size

            /**
             * Row identity is idx alone. Content equality is OrderRecord's equals.
             */
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition].idx == newList[newItemPosition].idx

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition] == newList[newItemPosition]
        }

        private inner class OrderViewHolder(
            private val binding: OrderItemBinding
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * Every view property is set on each call because holders are reused for different
             * orders.
             */
            fun bind(or: OrderRecord) {
                binding.phoneText.text = or.phoneCat
                if (or.rating > 0) {
                    binding.ratingImage.visibility = View.VISIBLE
                    if (or.rating == 1) binding.ratingImage.setImageResource(R.drawable.rating_1)
                    if (or.rating == 2) binding.ratingImage.setImageResource(R.drawable.rating_2)
                    if (or.rating == 3) binding.ratingImage.setImageResource(R.drawable.rating_3)
                    if (or.rating == 4) binding.ratingImage.setImageResource(R.drawable.rating_4)
                    if (or.rating == 5) binding.ratingImage.setImageResource(R.drawable.rating_5)
                } else {
                    binding.ratingImage.visibility = View.INVISIBLE
                }
                // Stays empty when pickupTime is null, so fromText then shows just the address.
                var timeText: String = ""
                or.pickupTime?.let { pickup ->
                    val c = Calendar.getInstance()
                    // Both calendars use the zone built from the preference's hour offset, so the
                    // same-day test is made in that zone. With +3, a pickup at 23:30 UTC counts as
                    // 02:30 of the next day.
                    c.timeZone = TimeZone.getTimeZone(ZoneOffset.ofHours(prefs.getTimezoneHours()))
                    c.time = pickup
                    val now = Calendar.getInstance(c.timeZone)
                    now.time = ServerClock.now()
                    // A pickup on the same day as the server clock, in that zone too, shows only
                    // "(HH:mm)"; any other day shows "(dd.MM.yy HH:mm)".
                    timeText = if (c.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)
                        && c.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    ) {
                        val hourString = OrderRecord.normalize(c.get(Calendar.HOUR_OF_DAY))
                        val minuteString = OrderRecord.normalize(c.get(Calendar.MINUTE))
                        "($hourString:$minuteString)"
                    } else {
                        val dayString = OrderRecord.normalize(c.get(Calendar.DAY_OF_MONTH))
                        // Calendar.MONTH counts from zero, hence +1. Subtracting 2000 leaves a
                        // two-digit year.
                        val monthString = OrderRecord.normalize(c.get(Calendar.MONTH) + 1)
                        val yearString = OrderRecord.normalize(c.get(Calendar.YEAR) - 2000)
                        val hourString = OrderRecord.normalize(c.get(Calendar.HOUR_OF_DAY))
                        val minuteString = OrderRecord.normalize(c.get(Calendar.MINUTE))
                        "($dayString.$monthString.$yearString $hourString:$minuteString)"
                    }
                }
                binding.fromText.text = "$timeText${or.from}"
                binding.toText.text = "-> ${or.to}"
                // The base colour depends on night mode. A taken reservation replaces it with the
                // taken colour of the same mode.
                var color: Int = R.color.itemBackgroundDay
                if (prefs.isNightMode()) {
                    color = R.color.itemBackgroundNight
                }

                if (or.takenreserve) {
                    color = if (prefs.isNightMode()) {
                        R.color.takenReserveNight
                    } else {
                        R.color.takenReserveDay
                    }
                }

                val displayCost = or.displayCostRecord
                // Cost is shown only when the server allows it, the type is known and the amount
                // is above zero. Otherwise the view is GONE.
                if (session.getServerSettings().isShowCost()
                    && displayCost.type != OrderRecord.DisplayCostRecord.Type.UNKNOWN
                    && displayCost.cost > BigDecimal.ZERO
                ) {
                    // Because of !!, a currency code that Currency.fromCode does not recognise
                    // throws here.
                    val currency = Currency.fromCode(session.getServerSettings().getCurrencyCode())!!
                    val moneyFormats = MoneyFormats(currency)
                    binding.costText.visibility = View.VISIBLE
                    val core = moneyFormats.getCurrencyFormatter2().format(displayCost.cost)
                    // Approximate costs get a "≈" prefix. Other known types show the formatted
                    // amount as is.
                    val cost = if (displayCost.type == OrderRecord.DisplayCostRecord.Type.APPROXIMATE) "≈$core" else core
                    binding.costText.text = cost
                    binding.costText.setBackgroundColor(resources.getColor(color))
                    binding.costText.setTextColor(
                        if (prefs.isNightMode()) {
                            resources.getColor(R.color.costTextNight)
                        } else {
                            resources.getColor(R.color.costTextDay)
                        }
                    )
                } else {
                    binding.costText.visibility = View.GONE
                }

                // Applied on every bind so a recycled row never keeps the previous order's taken
                // colour.
                binding.phoneText.setBackgroundColor(resources.getColor(color))
                binding.fromText.setBackgroundColor(resources.getColor(color))
                binding.toText.setBackgroundColor(resources.getColor(color))
                binding.ratingImage.setBackgroundColor(resources.getColor(color))
                binding.infoPanel.setBackgroundColor(resources.getColor(color))
                // The listener captures this bind's order, and it is replaced whenever the holder
                // is rebound.
                binding.itemPanel.setOnClickListener { clickItem(or) }
            }
        }
    }
}
