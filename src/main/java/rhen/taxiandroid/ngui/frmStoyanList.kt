/*
 * Main screen that shows a grid of StoyanRecord cells taken from the session, with a status bar
 * and a debt banner in the status panel. setupGrid builds the adapter and starts a 500 ms Timer
 * that re-reads the session's state storage and list and redraws the grid on the UI thread.
 * Tapping a cell opens the free-order list for idx -1 and frmStoyanMenu for any other record.
 * onCreate must fill displayMetrics and refresh the session list before setupGrid, because cell
 * sizes and data come from them. The alarm button goes through a confirmation screen with request
 * code 1; onActivityResult sends the alarm message on OK.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import rhen.taxiandroid.ngui.databinding.FrmstoyanlistBinding
import logging.AppLogger
import logging.LoggerFactory
import app.res.DebtBannerView
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

class frmStoyanList : BaseActivity<FrmstoyanlistBinding>(FrmstoyanlistBinding::inflate) {

    private val statusBar: StatusBarView by lazy { StatusBarView(this) }

    private val debtBanner: DebtBannerView by lazy { DebtBannerView(this) }

    private val log: AppLogger = LoggerFactory.getLogger(frmStoyanList::class.java)

    /**
     * Assigned in setupGrid; the click listener and the timer task both use it.
     */
    private lateinit var stoyanAdapter: StoyanAdapter

    /**
     * Started in setupGrid and cancelled in onDestroy.
     */
    private var refreshTimer: Timer? = null

    /**
     * Filled in onCreate before setupGrid, because setupGrid and StoyanAdapter.setTexts size the
     * grid and its cells from it.
     */
    private lateinit var displayMetrics: DisplayMetrics

    /**
     * columns fixes the cell width, while texts and response are replaced on every refresh tick.
     */
    inner class StoyanAdapter(private val columns: Int) : BaseAdapter() {
        private lateinit var texts: List<StoyanRecord>
        private lateinit var response: PacketStoyanFullResponse
        private var cellWidth = 0
        private var rowCount = 0

        /**
         * Read once when the adapter is built and must be non-zero, because setTexts divides the
         * grid height by it.
         */
        private val pageSize = prefs.getRowCount()

        override fun getCount(): Int {
            return texts.size
        }

        override fun getItem(i: Int): StoyanRecord {
            return texts[i]
        }

        override fun getItemId(i: Int): Long {
            return 0L
        }

        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var view = view
            // Only freshly inflated cells get layout params; recycled cells keep the size they had
            // when inflated.
            if (view == null) {
                val inflater = layoutInflater
                view = inflater.inflate(R.layout.stoyan_item, parent, false)
                view.layoutParams = AbsListView.LayoutParams(cellWidth, rowCount)
            }
            val stoyanBox = view!!.findViewById<StoyanBox>(R.id.stoyan_box)
            val text = texts[i]
            // Bind and refresh run on every call, because a recycled view may have shown a
            // different record.
            stoyanBox.bind(text, response, prefs)
            stoyanBox.refresh()
            if (session.getStatus() != 3) {
                if (prefs.isStoyanHighlight()) stoyanBox.setBackgroundColor(resources.getColor(R.color.stoyan_highlight))
            }
            return view
        }

        fun setResponse(response: PacketStoyanFullResponse) {
            this.response = response
        }

        fun setTexts(texts: List<StoyanRecord>) {
            this.texts = texts
            // Example: 1080 px width and 3 columns give 360 px per cell.
            cellWidth = displayMetrics.widthPixels / columns

            // Cell height in pixels from the height set in setupGrid: 1382 / 5 rows = 276, minus
            // 1, gives 275.
            rowCount = binding.gridStoyan.getLayoutParams().height / pageSize - 1
        }
    }

    private fun setupGrid() {
        val cols = prefs.getColumnCount()

        val response = session.getStateStorage()

        val layoutParams: ViewGroup.LayoutParams = binding.gridStoyan.getLayoutParams()
        // 72% of the screen height, for example 0.72 × 1920 = 1382.4, truncated to 1382; this must
        // happen before setTexts, which reads it.
        layoutParams.height = (0.72 * displayMetrics.heightPixels).toInt()
        layoutParams.width = displayMetrics.widthPixels
        binding.gridStoyan.setLayoutParams(layoutParams)

        binding.gridStoyan.setNumColumns(cols)
        val sa = StoyanAdapter(cols)
        sa.setResponse(response)
        sa.setTexts(session.getStoyanList())
        stoyanAdapter = sa
        binding.gridStoyan.setAdapter(stoyanAdapter)

        binding.gridStoyan.setOnItemClickListener(object : AdapterView.OnItemClickListener {

            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val rec = stoyanAdapter.getItem(i)
                // A record with idx -1 leads to free orders instead of a stoyan menu.
                if (rec.idx == -1) {
                    openFreeOrderList(rec)
                } else {
                    val intent = Intent(this@frmStoyanList, frmStoyanMenu::class.java)
                        .putExtra("stoyanidx", rec.idx)
                        .putExtra("stoyanname", rec.name)
                        .putExtra("checked", session.getStateStorage().isCheckedOnStoyan && session.getStateStorage().currentStoyanId == rec.idx)
                        .putExtra("checkedfinish", rec.isFinishRayon)
                    startActivity(intent)
                }
            }
        })

        refreshTimer = Timer()
        // Runs at once and then every 500 ms on the timer's thread, so the work is posted to the
        // grid to touch views on the UI thread.
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                binding.gridStoyan.post { refreshGrid(this@frmStoyanList) }
            }

            private fun refreshGrid(list: frmStoyanList) {
                // State and list are re-read on each tick; notifyDataSetChanged makes the grid
                // call getView again.
                stoyanAdapter.setResponse(list.session.getStateStorage())
                stoyanAdapter.setTexts(list.session.getStoyanList())
                stoyanAdapter.notifyDataSetChanged() //Перерисовка через адаптер
                statusBar.refresh()
            }
        }, 0, 500) //Раз в полсекунды
    }

    private fun openFreeOrderList(stoyanRecord: StoyanRecord) {
        log.debug("getSession().getPrefs().getShowFreeOrder_strict()= " + session.getPrefs().getShowFreeOrder_strict())
        // In strict mode the free-order list opens only with the GPS provider enabled and a
        // check-in on a stoyan; otherwise a cancellable message is shown and nothing opens.
        if (session.getPrefs().getShowFreeOrder_strict()) {
            val manager = this.getSystemService(LOCATION_SERVICE) as LocationManager
            log.debug("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            log.debug("getSession().getStateStorage().isCheckedOnStoyan()= " + session.getStateStorage().isCheckedOnStoyan)

            // Despite its name, alert is true when both conditions hold, and the message appears
            // when it is false.
            var alert = (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && session.getStateStorage().isCheckedOnStoyan)

            if (!alert) {
                val builder = AlertDialog.Builder(this@frmStoyanList)
                builder.setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                    .setCancelable(true)
                    .setNegativeButton("Закрыть", null)

                builder.create().show()
                return
            }
        }
        val intent = Intent(this, frmFreeOrderList::class.java)
            .putExtra("stoyanidx", stoyanRecord.idx)
            .putExtra("stoyanname", stoyanRecord.name)
            .putExtra("freelist", true)
        startActivity(intent)
    }

    private fun addDebtBanner() {
        // The banner is always added; it is visible only when the debt or unpaid amount is above
        // zero, and hidden for null info.
        binding.statusPanel.addView(debtBanner)

        val debtInfo = prefs.getNpdDebtInfo()

        if (debtInfo != null) {
            // compareTo ignores scale, so a zero like 0.00 also counts as no debt.
            if (debtInfo.debtAmount.compareTo(BigDecimal.ZERO) > 0 ||
                debtInfo.unpaidAmount.compareTo(BigDecimal.ZERO) > 0) {
                debtBanner.showDebtInfo(debtInfo)
                debtBanner.setVisibility(View.VISIBLE)
            } else {
                debtBanner.setVisibility(View.GONE)
            }
        } else {
            debtBanner.setVisibility(View.GONE)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        binding.statusPanel.addView(statusBar)
        addDebtBanner()

        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The flag is stored before the checks, so this block runs only while it is unset; both
        // news screens may open, with showtype 2 and 5.
        if (!prefs.isStartupNewsShown()) {
            prefs.setStartupNewsShown(true)

            // Skipped when getLastNewsId returns -1.
            if (!prefs.isNewsRead(prefs.getLastNewsId()) && prefs.getLastNewsId() != -1) {
                val newIntent = Intent(this, frmNews::class.java)
                    .putExtra("showtype", 2)
                startActivity(newIntent)
            }

            if (prefs.hasPendingNews()) {
                val newIntent = Intent(this, frmNews::class.java)
                    .putExtra("showtype", 5)
                startActivity(newIntent)
            }
        }

        // Refreshed before setupGrid, whose adapter reads getStoyanList.
        session.refreshStoyanList()
        setupGrid()
    }

    fun onClickBtnMenu(view: View) {
        startActivity(Intent(view.context, frmMainMenu::class.java))
    }

    public override fun onDestroy() {
        super.onDestroy()
        binding.statusPanel.removeView(statusBar)
        // Cancelling stops ticks that would keep posting redraws to the destroyed grid.
        refreshTimer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed, so this screen cannot be left with Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // Code 1 is the request code onClickBtnAlarm uses; the alarm activates only when
            // sendMessage reports success.
            if (requestCode == 1) {
                if (session.sendMessage(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) {
                    session.getAlarm().activate()
                }
            }
        }
    }

    fun onClickBtnAlarm(view: View) {
        val intent = Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ТРЕВОГА")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", R.drawable.alarm_icon)
            .putExtra("visiblebtn", true)
        startActivityForResult(intent, 1)
    }

    override fun onResume() {
        super.onResume()
        // Re-enabled on each resume; the non-null assertion requires a current session.
        Session.getCurrent()!!.getSoundPlayer().setActive(true)
    }

    public override fun onStart() {
        // Registration matches the started state: added before super.onStart, removed before
        // super.onStop.
        statusBar.register(this)
        super.onStart()
    }

    override fun onStop() {
        statusBar.unregister(this)
        super.onStop()
    }
}
