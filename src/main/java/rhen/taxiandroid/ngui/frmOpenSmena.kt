/*
 * Opens a work shift with one button. The tap shows a non-cancelable progress dialog, then runs
 * session.openSmena(true) on the IO dispatcher inside withBusyState. Only a false result hides the
 * dialog and shows an error alert. Both dialogs are dismissed in onDestroy.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.ngui.databinding.FrmopensmenaBinding
import util.withBusyState

class frmOpenSmena : BaseActivity<FrmopensmenaBinding>(FrmopensmenaBinding::inflate) {

  private var loadingDialog: ProgressDialog? = null
  private var alertDialog: AlertDialog? = null

  private fun showLoading(show:Boolean) {
    if (show) {
      // The dialog is built once and reused on later taps.
      if (loadingDialog == null) {
        loadingDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
        loadingDialog?.let { dialog ->
          dialog.setMessage("Открытие смены...")
          dialog.setIndeterminate(true)
          dialog.setCancelable(false)
        }
      }
      loadingDialog?.apply { show() }
    } else {
      loadingDialog?.dismiss()
    }
  }

  fun onClickBtnClose(view: View) {
    finish()
  }

  fun onClickBtnOpenSmena(view: View) {
    // Ignores repeated taps while an opening is still running.
    if(loadingDialog?.isShowing == true) return
    showLoading(true)
    lifecycleScope.launch {
      val result = withBusyState(true, this@frmOpenSmena) {
        withContext(Dispatchers.IO) { session.openSmena(true) }
      }
      // Only a failure hides the loading dialog. After a success it stays until onDestroy.
      if (!result) {
        showLoading(false)
        alertDialog = AlertDialog.Builder(this@frmOpenSmena, AlertDialog.THEME_HOLO_LIGHT)
          .setMessage("Произошла непредвиденная ошибка")
          .setPositiveButton("Ок"){ _, _ -> }
          .show()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    loadingDialog?.dismiss()
    alertDialog?.dismiss()
  }
}
