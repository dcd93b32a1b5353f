/*
 * This subclass reuses the frmReservOrderConfirm screen, changing its button texts and actions. It
 * takes the order through a coroutine tied to the activity's lifecycle.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.withProgress
import kotlinx.coroutines.launch
import rhen.taxiandroid.protocol.OrderRecord

/**
 * A pre-order from frmReservationOrderList, offered to take (the order the list handed to the
 * session). Taking it returns RESULT_OK, so the list reloads.
 */
class frmReservOrderPredlag : frmReservOrderConfirm() {

    /**
     * This throws if the session holds no free order when it is asked.
     */
    override fun offeredOrder(): OrderRecord = session.getFreeOrderRecord()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.btnCansel.text = "Назад"
        binding.btnAccept.text = "Взять"
    }

    override fun onClickBtnAccept(view: View) {
        lifecycleScope.launch {
            // The take request runs inside withProgress, and its response decides whether the
            // screen closes.
            val response = withProgress(true) { session.takeReservOrder(offeredOrder()) }
            if (response.isSuccessful) {
                setResult(RESULT_OK)
                finish()
            } else {
                // On failure the screen stays open and the server's message is shown under the
                // title "Ошибка".
                session.showMessage(10, "Ошибка", response.message)
            }
        }
    }

    override fun onClickBtnCansel(view: View) {
        finish()
    }
}
