/*
 * Builds the driver's main menu as a list of MainMenuRec entries (label, icon, enabled flag, click
 * action) and shows them through the menu adapter. Some entries open frmConfirmation with
 * startActivityForResult and a request code. onActivityResult acts on these codes only when the
 * result is RESULT_OK: 1 raises the alarm, 2 exits, 3 opens photo inspection and 4 opens a free
 * taximeter. Other entries open radio-button dialogs from createDialog. The GPS mode and yes/no
 * dialogs write a preference, dismiss themselves and call refreshMenu so the icons match the new
 * state. Photo inspection loads on the IO dispatcher between RefreshScreenAction and
 * HideScreenAction run on the main dispatcher.
 */
package rhen.taxiandroid.ngui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import app.menu.BaseMenuActivity
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.databinding.FrmmainmenuBinding
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse
import rhen.taxiandroid.system.MainMenuRec

class frmMainMenu : BaseMenuActivity<FrmmainmenuBinding>(FrmmainmenuBinding::inflate) {

    /**
     * Built in onCreate from the session and used only by the Map entry's action.
     */
    private lateinit var appListAdapter: NavAppAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature only takes effect before any content is added to the window, so it
        // has to run ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        val app = applicationContext as TaxiApplication
        // prefs must be set before the menu is built, because getMenuItems reads it for several
        // icons and conditions.
        prefs = app.prefs

        setMenuAdapter(BaseMenuActivity.MenuAdapter())
        binding.menuList.adapter = menuAdapter

        appListAdapter = NavAppAdapter.buildAppAdapter(this, session)

        // The list is filled last, once prefs, the menu adapter and appListAdapter all exist.
        refreshMenu()
    }

    /**
     * Each update rebuilds the whole list, so icons and conditional entries follow the current
     * prefs and session state.
     */
    override fun updateView() {
        refreshMenu()
    }

    /**
     * Entries appear in the order they are added. With no pre-orders, zero photos, top-up off, no
     * GPS switch and at most one district, the 10 unconditional entries remain. With every
     * condition met there are 15.
     */
    override fun getMenuItems(): List<MainMenuRec> {
        val items = mutableListOf<MainMenuRec>()
        items.add(
            MainMenuRec(
                "Сообщение диспетчеру",
                R.drawable.dispatcher_message,
                true,
                { openMessageList() }
            ))

        items.add(
            MainMenuRec(
                "Предварит. заказы",
                R.drawable.pre_orders,
                true,
                { openReservationList() }
            ))

        // The taximeter entry appears only when the region has at least one pre-order. It is
        // enabled only while the order status is 0.
        if (session.region().preOrders().size > 0) {
            items.add(
                MainMenuRec(
                    "Таксометр",
                    R.drawable.taximeter,
                    session.orderState().status() == 0,
                    {
                        intent = Intent(baseContext, frmConfirmation::class.java)
                            .putExtra("namebutton", "ОТКРЫТЬ")
                            .putExtra("text", "ОТКРЫТЬ СВОБОДНЫЙ ТАКСОМЕТР?")
                            .putExtra("iconid", R.drawable.open_taximeter)
                            .putExtra("visiblebtn", true)

                        // Request code 4: a confirmed result resets the meter and opens
                        // frmGPSMeter.
                        startActivityForResult(intent, 4)
                    }
                ))
        }
        items.add(MainMenuRec("Карта", R.drawable.map, true, {
            // Called with an empty string, zero coordinates and both flags false.
            NavAppAdapter.chooseAndNavigate(
                this,
                appListAdapter,
                prefs,
                "",
                0.0,
                0.0,
                false,
                false
            )
        }))

        items.add(MainMenuRec("Выход", R.drawable.exit, true, {
            intent = Intent(baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ВЫХОД")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.exit)
                .putExtra("visiblebtn", true)

            // Request code 2: a confirmed result stops the Session service and closes the menu.
            startActivityForResult(intent, 2)
        }))

        if (session.orderState().photoCount() > 0) {
            items.add(MainMenuRec("Фотоосмотр", R.drawable.photo_osmotr, true, {
                // Runs in lifecycleScope, so the load is cancelled if the activity is destroyed.
                lifecycleScope.launch { sendPhotoOsmotr() }
            }))
        }

        items.add(MainMenuRec("Тревога", R.drawable.alarm, true, {
            intent = Intent(baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ТРЕВОГА")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.alarm)
                .putExtra("visiblebtn", true)

            // Request code 1: a confirmed result sends the alarm message through session.confirm.
            startActivityForResult(intent, 1)
        }))

        if (prefs.topUpEnabled()) {
            items.add(MainMenuRec("Пополнить баланс", R.drawable.top_up_balance, true, {
                // showtype 3 is passed to frmNews, and this menu finishes instead of staying on
                // the back stack.
                intent = Intent(
                    this,
                    frmNews::class.java
                ).putExtra("showtype", 3)
                startActivity(intent)
                finish()
            }))
        }

        items.add(MainMenuRec("Личный кабинет", R.drawable.personal_account, true, {
            intent = Intent(this, frmNews::class.java)
            startActivity(intent)
            finish()
        }))

        items.add(
            MainMenuRec(
                getString(R.string.gpsMode),
                if (prefs.isGpsOn()) R.drawable.gps_on else R.drawable.gps_off,
                true,
                { showGpsModeDialog() }
            ))

        items.add(MainMenuRec("История", R.drawable.history, true, {
            intent = Intent(baseContext, frmFreeOrderList::class.java)
                .putExtra("stoyanidx", -1).putExtra("stoyanname", "История").putExtra("freelist", false)
            startActivity(intent)
            finish()
        }))

        items.add(
            MainMenuRec(
                "Режим",
                when (prefs.theme()) {
                    "day" -> R.drawable.mode_day
                    "night" -> R.drawable.mode_night
                    else -> R.drawable.mode_auto
                }, true,
                { showModeDialog() }
            ))

        if (prefs.hasGpsSwitch()) {
            items.add(MainMenuRec(
                getString(R.string.gpsSwitch),
                if (prefs.gpsSwitchOn()) R.drawable.gps_switch_on
                else R.drawable.gps_switch_off, true,
                { showGpsSwitchDialog() }
            ))
        }

        items.add(
            MainMenuRec(
                getString(R.string.autoAccept),
                if (session.region().isAutoAccept())
                    R.drawable.auto_accept_on
                else
                    R.drawable.auto_accept_off,
                true,
                { showAutoAcceptDialog() }
            ))

        // The entry depends on prefs holding more than one district, but the dialog lists
        // session.region().districts().
        if (prefs.districts().size > 1) items.add(
            MainMenuRec(
                "Регион: " + session.region().currentDistrict().name,
                R.drawable.region,
                true,
                { showRegionDialog() }
            ))

        return items
    }

    private fun showRegionDialog() {
        val dialog = createDialog()
        dialog.setTitle("Выбор региона")
        val rg = dialog.findViewById<RadioGroup>(R.id.radioGroup)

        session.region().districts().forEach {
            val rb = RadioButton(this)

            rb.text = it.name
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            // Preselects the district whose idx matches the current one.
            if (it.idx == session.region().currentDistrict().idx) rb.isChecked = true

            rb.setOnClickListener { v ->
                dialog.dismiss()
                // Trip control is cancelled only when the district actually changes. Picking the
                // current district still sets it again and closes the menu.
                if (session.region().currentDistrict().idx != it.idx)
                    session.tripControl().cancel()

                session.region().setCurrentDistrict(it)
                // Closes the menu instead of refreshing it.
                this.finish()
            }
            rg.addView(rb)
        }
        dialog.show()
    }

    private fun showModeDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(R.string.modeDialogTitle))
        val rg = dialog.findViewById<RadioGroup>(R.id.radioGroup)
        listOf("auto", "day", "night").forEach {
            rg.addView(createTypeRadio(dialog, it))
        }
        dialog.show()
    }

    private fun showGpsModeDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(R.string.gpsMode))
        val rg = dialog.findViewById<RadioGroup>(R.id.radioGroup)
        // Inside apply, this is the RadioButton, so the activity is passed explicitly as
        // this@frmMainMenu.
        val rbOn = createRadio(getString(R.string.gpsModeOn)).apply {
            isChecked = prefs.isGpsOn()
            setOnClickListener { onGpsOn(dialog, this@frmMainMenu, this) }
        }
        val rbOff = createRadio(getString(R.string.gpsModeOff)).apply {
            isChecked = !prefs.isGpsOn()
            setOnClickListener { onGpsOff(dialog, this@frmMainMenu, this) }
        }
        rg.addView(rbOn)
        rg.addView(rbOff)

        dialog.show()
    }

    private fun showGpsSwitchDialog() =
        showYesNoDialog(getString(R.string.gpsSwitch), prefs.gpsSwitchOn()) { prefs.setGpsSwitchOn(it) }

    /**
     * Delegates to showOrderDialog.
     */
    private fun showAutoAcceptDialog() = showOrderDialog()

    /**
     * Yes/no radios in the menu's dialog; a pick stores the value and refreshes the menu icons.
     */
    private fun showYesNoDialog(title: String, current: Boolean, set: (Boolean) -> Unit) {
        val dialog = createDialog()
        dialog.setTitle(title)
        val rg = dialog.findViewById<RadioGroup>(R.id.radioGroup)
        // true comes first, so Yes is listed above No. Only the radio equal to current starts
        // checked.
        for (value in listOf(true, false)) {
            rg.addView(createRadio(getString(if (value) R.string.yes else R.string.no)).apply {
                isChecked = current == value
                // The dialog is dismissed before the value is stored, and the menu is refreshed
                // afterwards so the icon reflects the stored value.
                setOnClickListener { dialog.dismiss(); set(value); refreshMenu() }
            })
        }
        dialog.show()
    }

    private suspend fun sendPhotoOsmotr() {
        // Runs RefreshScreenAction on the main thread before the network load begins.
        withContext(Dispatchers.Main, RefreshScreenAction(true, this))
        // The finally block makes HideScreenAction run even if loadPhotos throws. The exception
        // then leaves this coroutine.
        val packet: PacketClientStateAddInfoPhotoOsmotrResponse? = try {
            withContext(Dispatchers.IO) { session.loadPhotos() }
        } finally {
            withContext(Dispatchers.Main, HideScreenAction(true, this))
        }

        // A null packet shows nothing.
        if (packet != null) {
            intent = Intent(this, frmConfirmation::class.java)
                .putExtra("namebutton", "Фотоосмотр")
                .putExtra("text", packet.message.replace("\\n", "\n"))
                .putExtra("iconid", R.drawable.photo_osmotr)
                .putExtra("visiblebtn", packet.isSuccessful)
                .putExtra("gravity_top", true)

            startActivityForResult(intent, 3)
        }
    }

    /**
     * Each request code is checked in its own if. A result other than RESULT_OK, including cancel,
     * does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == 3) {
            startActivity(Intent(this, frmPhotoOsmotr::class.java))
            finish()
        }

        if (resultCode == RESULT_OK && requestCode == 1) {
            // The trip is stopped only when confirm returns true.
            if (session.confirm(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"))
                session.tripControl().stop()
        }

        if (resultCode == RESULT_OK && requestCode == 2) {
            // The Session service is stopped before this menu finishes.
            stopService(Intent(baseContext, Session::class.java))
            logger.info("Нажата кнопка 'ВЫХОД'")
            this.finish()
        }

        if (resultCode == RESULT_OK && requestCode == 4) {
            // Clears the current order, detaches it from the meter, sets the meter status to -1
            // and the tariff from prefs, then resets the meter before the GPS meter screen opens.
            session.orderState().setCurrentOrder(OrderRecord.nullOrderRecord)
            session.meter().setOrder(null)
            session.meter().setStatus(-1)
            session.meter().setTariffId(prefs.tariffId())
            session.meter().reset()

            startActivity(Intent(baseContext, frmGPSMeter::class.java))
            finish()
        }
    }

    companion object {
        /**
         * Turns GPS on, then refreshes the menu so the GPS icon switches to on.
         */
        private fun onGpsOn(dialog: Dialog, menu: frmMainMenu, v: View) {
            dialog.dismiss()
            menu.prefs.setGpsOn(true)
            menu.refreshMenu()
        }

        /**
         * Turns GPS off the same way, with the dismiss, store and refresh steps in the same order.
         */
        private fun onGpsOff(dialog: Dialog, menu: frmMainMenu, v: View) {
            dialog.dismiss()
            menu.prefs.setGpsOn(false)
            menu.refreshMenu()
        }
    }
}
