/*
 * This screen is a BaseMenuActivity over the main-menu layout. onCreate installs a MenuAdapter on
 * menuList and fills it, and updateView fills it again. getMenuItems gives each entry a title, an
 * icon, a flag and the action to run on tap.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.Window
import app.menu.BaseMenuActivity
import rhen.taxiandroid.ngui.databinding.FrmmainmenuBinding
import rhen.taxiandroid.system.MainMenuRec

/**
 * The menu of the taximeter and of the current order: a message to the dispatcher, preorders, and
 * the payment and order flags sent to the server.
 */
class frmGpsMeterMenu : BaseMenuActivity<FrmmainmenuBinding>(FrmmainmenuBinding::inflate) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before any content is set, so this call comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        menuAdapter = MenuAdapter()
        binding.menuList.adapter = menuAdapter
        refreshMenu()
    }

    override fun updateView() {
        refreshMenu()
    }

    /**
     * Every entry opens a dialog or screen that the base class provides.
     */
    override fun getMenuItems(): List<MainMenuRec> = listOf(
        MainMenuRec("Сообщение диспетчеру", R.drawable.dispatcher_message, true, { openMessageList() }),
        MainMenuRec("Предварит. заказы", R.drawable.pre_orders, true, { openReservationList() }),
        MainMenuRec("Оплата", R.drawable.personal_account, true, { showPaymentDialog() }),
        MainMenuRec("Заказы", R.drawable.taximeter, true, { showOrderDialog() })
    )
}
