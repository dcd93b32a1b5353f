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

  private var progressDialog5: ProgressDialog? = null
  private var alertDialog: AlertDialog? = null

  private fun showLoading(show:Boolean) {
    if (show) {
      if (progressDialog5 == null) {
        progressDialog5 = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
        progressDialog5?.let { dialog ->
          dialog.setMessage("Открытие смены...")
          dialog.setIndeterminate(true)
          dialog.setCancelable(false)
        }
      }
      progressDialog5?.apply { show() }
    } else {
      progressDialog5?.dismiss()
    }
  }

  fun onClickBtnClose(view: View) {
    finish()
  }

  fun onClickBtnOpenSmena(view: View) {
    if(progressDialog5?.isShowing == true) return
    showLoading(true)
    lifecycleScope.launch {
      val result = withBusyState(true, this@frmOpenSmena) {
        withContext(Dispatchers.IO) { session.openSmena(true) }
      }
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
    progressDialog5?.dismiss()
    alertDialog?.dismiss()
  }
}
