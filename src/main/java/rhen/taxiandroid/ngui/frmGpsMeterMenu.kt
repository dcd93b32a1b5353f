package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.Window
import app.menu.BaseMenuActivity
import app.res.DrawableRes
import rhen.taxiandroid.ngui.databinding.FrmmainmenuBinding
import rhen.taxiandroid.system.MainMenuRec

/**
 * The menu of the taximeter and of the current order: a message to the dispatcher, preorders, and
 * the payment and order flags sent to the server.
 */
class frmGpsMeterMenu : BaseMenuActivity<FrmmainmenuBinding>(FrmmainmenuBinding::inflate) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        menuAdapter = MenuAdapter()
        binding.menuList.adapter = menuAdapter
        refreshMenu()
    }

    override fun updateView() {
        refreshMenu()
    }

    override fun getMenuItems(): List<MainMenuRec> = listOf(
        MainMenuRec("Сообщение диспетчеру", DrawableRes.dispatcherMessage, true, { openMessageList() }),
        MainMenuRec("Предварит. заказы", DrawableRes.preOrders, true, { openReservationList() }),
        MainMenuRec("Оплата", DrawableRes.personalAccount, true, { showPaymentDialog() }),
        MainMenuRec("Заказы", DrawableRes.taximeter, true, { showOrderDialog() })
    )
}
