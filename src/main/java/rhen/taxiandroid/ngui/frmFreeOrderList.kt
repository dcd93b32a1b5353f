/*
 * Shows a list of orders taken from the session, either free orders (all of them, or those for one
 * stoyan index) or history orders, as the intent extras choose. Loading runs in a lifecycle
 * coroutine: a screen indicator is shown, currentOrders is read on the IO dispatcher, the
 * indicator is hidden, and showOrders diffs the result into the adapter. Each finished load posts
 * another refresh 5000 ms later on the main handler, so the list keeps polling until onDestroy
 * clears the handler. From the second load on, new orders in the full free list can play a sound,
 * and tapping a row opens that order in another screen.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.currency.MoneyFormats
import app.model.SoundPlayer
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import rhen.taxiandroid.ngui.databinding.FrmfreeorderlistBinding
import rhen.taxiandroid.ngui.databinding.OrderItemBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.protocol.OrderRecord
import java.math.BigDecimal
import java.text.DecimalFormat
import app.currency.Currency

class frmFreeOrderList :
    BaseActivity<FrmfreeorderlistBinding>(FrmfreeorderlistBinding::inflate) {

    /**
     * Main-thread handler that holds only the pending delayed refresh, so clearing all its
     * callbacks cancels polling.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var soundPlayer: SoundPlayer
    private lateinit var adapter:OrderAdapter

    /**
     * True for free orders; false means the history list is shown and opened.
     */
    private var freeList = false
    /**
     * Chooses the source in currentOrders: -1 means all free orders, and any other value means
     * that session.stoyan(idx). Only -1 enables the new-order sound.
     */
    private var stoyanIdx = 0
    private lateinit var stoyanName:String
    /**
     * Stays false until the first load has finished, so the first list shown never counts as new
     * orders.
     */
    private var waitingRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        binding.orderList.setBackgroundColor(
            resources.getColor(
                if (prefs.isNightMode()) R.color.listBackgroundNight else R.color.listBackground
            )
        )

        adapter = OrderAdapter ( clickItem = ::itemClick )
        binding.orderList.adapter = adapter

        // The extras are required: a launch without any extras throws here. A missing name falls
        // back to an empty title.
        intent.extras!!.run {
            stoyanIdx = getInt("stoyanidx")
            stoyanName = getString("stoyanname") ?: ""
            freeList = getBoolean("freelist")
        }
        binding.title.text = stoyanName
        soundPlayer = TaxiApplication.getApp().soundPlayer
        // Reports to the notifier that the list is open. itemClick reports orderOpened when a free
        // order is tapped.
        session.freeOrderNotifier().listOpened()
        refresh(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending 5-second refresh so no further load is posted after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Sets the sound level to -1 while the screen is hidden, and onResume sets it back to
        // stoyanIdx.
        soundPlayer.setLevel(-1)
    }
    override fun onResume() {
        super.onResume()
        soundPlayer.setLevel(stoyanIdx)
        soundPlayer.setEnabled(false)
    }

    /**
     * Free orders are stored as the selected free order and opened with the freeorder flag.
     * History orders go to the history screen. The session selection is made before startActivity
     * so the new screen can read it.
     */
    private fun itemClick(orderRecords: OrderRecord){
        if(freeList){
            session.selectFreeOrder(orderRecords)
            startActivity(
                Intent(this, frmOrderPredlag::class.java).putExtra("freeorder",true)
            )
            session.freeOrderNotifier().orderOpened()
        }else {
            session.selectHistoryOrder(orderRecords)
            startActivity(Intent(this, frmOrderHistory::class.java))
        }
    }

    // Plays a sound when orders appear that the list does not show yet
    private fun notifyNewOrders(orderList: List<OrderRecord>) {
        // Only the full free list (stoyanIdx == -1) plays the sound. A list for one stoyan never
        // does.
        if (stoyanIdx != -1) return

        // Copies the fresh list and removes every record the adapter already holds, using
        // OrderRecord equality. Example: old [A, B] and new [B, C] leave [C], so the sound plays.
        val additions = ArrayList(orderList).apply { removeAll(adapter.items) }
        if (additions.isNotEmpty() && prefs.isNewOrderSoundEnabled()) {
            TaxiApplication.getApp().soundPlayer.playNewOrder()
        }
    }

    private fun currentOrders(): List<OrderRecord> =
        if (freeList) {
            if (stoyanIdx == -1) session.freeOrders() else session.stoyan(stoyanIdx).orders
        } else {
            session.historyOrders()
        }

    /**
     * Cancels any pending timed refresh first, so a manual or timed call never leaves two refresh
     * chains running.
     */
    private fun refresh(needIndicator: Boolean) {
        handler.removeCallbacksAndMessages(null)
        loadOrders(needIndicator)
    }

    private fun scheduleRefresh() {
        waitingRefresh = true
        handler.removeCallbacksAndMessages(null)
        // Each refresh posts only one follow-up, so exactly one chain of 5-second loads runs.
        handler.postDelayed({ refresh(false) }, 5000)
    }

    private fun showOrders(orderList: List<OrderRecord>) {
        // An empty list hides the RecyclerView and shows the empty view. The adapter still gets
        // the empty list, so old rows are removed.
        if (orderList.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.orderList.visibility = View.INVISIBLE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.orderList.visibility = View.VISIBLE
        }
        // This must run before submit, because it compares against adapter.items while they still
        // hold the previous list.
        if (waitingRefresh) notifyNewOrders(orderList)
        adapter.submit(orderList)
    }

    private fun loadOrders(showIndicator: Boolean) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { RefreshScreenAction(showIndicator,this@frmFreeOrderList).invoke() }
            // If currentOrders throws, the finally block still hides the indicator, but the
            // exception leaves the coroutine before showOrders and scheduleRefresh run.
            val result = try {
                withContext(Dispatchers.IO) { currentOrders() }
            } finally {
                withContext(Dispatchers.Main) { HideScreenAction(showIndicator,this@frmFreeOrderList).invoke() }
            }
            result?.let(::showOrders)
            // The next refresh is scheduled only after the orders are shown, so a slow load delays
            // the next one instead of overlapping it.
            scheduleRefresh()
        }
    }

    fun onClickBtnCansel(view:View){
        finish()
    }

    companion object

        /**
         * Adapter for the order rows. Because it is an inner class, it reads freeList, session,
         * prefs and resources from the activity when binding.
         */
        private inner class OrderAdapter(
            private val clickItem: (OrderRecord) -> Unit
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            /**
             * Readable from outside but replaced only through submit, so the diff always starts
             * from the list that is actually displayed.
             */
            var items: List<OrderRecord> = ArrayList()
                private set

            override fun getItemCount(): Int = items.size
            override fun getItemId(position: Int): Long = items[position].idx.toLong()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val binding = OrderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return OrderViewHolder(binding)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                when (holder) {
                    is OrderViewHolder -> holder.bind(itemAt(position))
                }
            }

            fun itemAt(position: Int): OrderRecord = items[position]

            /**
             * The diff is computed against the old items, then items is replaced before the
             * updates are dispatched. That way any bind that the dispatch triggers reads the new
             * list.
             */
            fun submit(value: List<OrderRecord>) {
                val diff = DiffUtil.calculateDiff(OrderDiffCallback(items, value))
                items = value
                diff.dispatchUpdatesTo(this)
            }

            private inner class OrderDiffCallback(
                private val oldList: List<OrderRecord>,
                private val newList: List<OrderRecord>
            ) : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldList.size
                override fun getNewListSize(): Int = newList.size
                /**
                 * Rows count as the same order when idx matches. Full equality then decides
                 * whether that row is rebound.
                 */
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldList[oldItemPosition].idx == newList[newItemPosition].idx

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldList[oldItemPosition] == newList[newItemPosition]
            }

            private inner class OrderViewHolder(
                private val binding: OrderItemBinding
            ) : RecyclerView.ViewHolder(binding.root) {
                fun bind(order: OrderRecord) {
                    binding.phoneText.text = order.phoneCat

                    // The rating icon appears only in the free list and only for ratings 1 to 5.
                    // Rating 0 or below, and every history row, hides it but keeps its space
                    // (INVISIBLE).
                    if (freeList && order.rating > 0) {
                        binding.ratingImage.visibility = View.VISIBLE
                        when (order.rating) {
                            1 -> binding.ratingImage.setImageResource(R.drawable.rating_1)
                            2 -> binding.ratingImage.setImageResource(R.drawable.rating_2)
                            3 -> binding.ratingImage.setImageResource(R.drawable.rating_3)
                            4 -> binding.ratingImage.setImageResource(R.drawable.rating_4)
                            5 -> binding.ratingImage.setImageResource(R.drawable.rating_5)
                        }
                    } else {
                        binding.ratingImage.visibility = View.INVISIBLE
                    }

                    // A positive distance is divided by 1000 and formatted with at most one
                    // decimal when the option is on. For example, 1500 becomes "1.5км. " followed
                    // by the from text.
                    if (order.distance > 0 && session.options().showDistance()) {
                        binding.fromText.text =
                            DecimalFormat("#.#").format(order.distance / 1000f) + "км. " + order.from
                    } else {
                        binding.fromText.text = order.from
                    }

                    binding.toText.text = "-> ${order.to}"

                    // Colours are set on every bind because rows are recycled, and a recycled view
                    // could otherwise keep the colours of another mode.
                    var idc = R.color.itemBackground
                    if (prefs.isNightMode()) idc = R.color.itemBackgroundNight

                    binding.phoneText.setBackgroundColor(resources.getColor(idc))
                    binding.fromText.setBackgroundColor(resources.getColor(idc))
                    binding.toText.setBackgroundColor(resources.getColor(idc))
                    binding.ratingImage.setBackgroundColor(resources.getColor(idc))
                    binding.panel.setBackgroundColor(resources.getColor(idc))

                    // The listener captures this row's order, so rebinding a recycled view
                    // replaces it with the current record.
                    binding.clickArea.setOnClickListener { clickItem(order) }

                    // The cost appears only when the option is on, the type is known and the cost
                    // is above zero. compareTo ignores scale, so 0.00 also counts as zero and
                    // hides the cost.
                    if (session.options().showCost() && order.displayCostRecord.type != OrderRecord.DisplayCostRecord.Type.UNKNOWN
                        && order.displayCostRecord.cost.compareTo(BigDecimal.ZERO) > 0){
                        val currency = Currency.fromCode(session.options().currencyCode())!!
                        val moneyFormats = MoneyFormats(currency)
                        binding.costText.visibility = View.VISIBLE
                        var displayCost = moneyFormats.currencyFormatter.format(order.displayCostRecord.cost)
                        // An approximate cost gets a "≈" prefix in front of the formatted amount,
                        // for example "≈" plus the formatted value of 250.
                        if (order.displayCostRecord.type == OrderRecord.DisplayCostRecord.Type.APPROXIMATE) displayCost = "≈$displayCost"
                        binding.costText.text =  displayCost
                        binding.costText.setBackgroundColor(resources.getColor(idc))
                        binding.costText.setTextColor(resources.getColor(if (prefs.isNightMode()) R.color.costTextNight else R.color.costText))
                    } else {
                        binding.costText.visibility = View.GONE
                    }
                }
            }
        }

}
