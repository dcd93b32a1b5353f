/*
 * Shows connection progress until the session reports a login, then closes itself. A timer polls
 * the session every second, starting at once, and moves each update onto the UI thread through the
 * status view. Exit cancels the timer, turns connecting off in the session and finishes; onDestroy
 * also cancels the timer so no tick outlives the activity.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.view.Window
import java.util.Timer
import java.util.TimerTask
import rhen.taxiandroid.ngui.databinding.ConnectingBinding

class frmConnecting: BaseActivity<ConnectingBinding>(ConnectingInflater) {

  private var progressTimer: Timer? = null

  private var tryCount = 0

  fun onClickBtnExit(view: View) {
    progressTimer?.cancel()
    session.setConnectEnabled(false)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)

    progressTimer = Timer().also { timer ->
      timer.schedule(object : TimerTask() {
        override fun run() {
          // TimerTask runs on the timer's own thread, so the view work is posted to the UI thread.
          binding.statusText.post {
            tryCount = session.getConnectAttempt()
            // Attempt 3 gives "Подключение...\n попытка #3"; attempts 0 and 1 show the plain text.
            val connectString = if (tryCount > 1) "Подключение...\n попытка #$tryCount" else "Подключение..."
            // state 3: connection established, logging in
            binding.statusText.text = if (session.getState() == 3) "Вход в систему..." else connectString
            // Cancelling from inside the tick stops further ticks before finish.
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
    progressTimer?.cancel()
  }

}
