package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.view.Window
import java.util.Timer
import java.util.TimerTask
import rhen.taxiandroid.ngui.databinding.ConnectingBinding

class frmConnecting: BaseActivity<ConnectingBinding>(ConnectingInflater) {

  private var _progressHandler: Timer? = null

  private var _tryCount = 0

  fun onClickBtnExit(view: View) {
    _progressHandler?.cancel()
    session.setConnectEnabled(false)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)

    _progressHandler = Timer().also { timer ->
      timer.schedule(object : TimerTask() {
        override fun run() {
          binding.statusText.post {
            _tryCount = session.getConnectAttempt()
            val connectString = if (_tryCount > 1) "Подключение...\n попытка #$_tryCount" else "Подключение..."
            // state 3: connection established, logging in
            binding.statusText.text = if (session.getState() == 3) "Вход в систему..." else connectString
            if(session.isLoggedIn()){
              timer.cancel()
              finish()
            }
          }
        }
      },0, 1000)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    _progressHandler?.cancel()
  }

}
