package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import app.net.ServerMessage
import rhen.taxiandroid.ngui.databinding.FrmmessageBinding

class frmMessage : BaseActivity<FrmmessageBinding>(FrmMessageInflater) {

    // текущее сообщение
    private var currentMessage: ServerMessage? = null

    // можно ли выйти без задержки
    private var confirmRequired = false

    // Handler для отложенной активации кнопки выхода и обратного отсчёта
    private var handler = Handler()
    private val delayMs = 3000L

    /** Переход к следующему сообщению или завершение */
    private fun showNext(removeCurrent: Boolean) {
        // всегда чистим старые таймеры
        handler.removeCallbacksAndMessages(null)

        // убираем текущее (если надо)
        if (removeCurrent) {
            session.getMessageQueue().remove(currentMessage)
        }

        // если есть ещё сообщения — показываем
        if (session.getMessageQueue().isNotEmpty()) {
            // The queue's last element is shown. With removeCurrent false it stays in the queue.
            currentMessage = session.getMessageQueue().last()
            currentMessage?.let {
                updateUI(it)
                confirmRequired = it.noDelay
                if (confirmRequired) {
                    // сразу enabled
                    binding.btnExit.isEnabled = true
                } else {
                    // оставшаяся часть задержки с учётом уже прошедшего времени
                    val remaining = delayMs - it.progressTime * 1000
                    if (remaining > 0) {
                        // отложить активацию кнопки на оставшееся время
                        binding.btnExit.isEnabled = false
                        handler.postDelayed({ enableConfirm() }, remaining)
                    } else enableConfirm()
                }
                // запускаем или перезапускаем countdown
                binding.btnExit.text = "ВЫЙТИ(${it.time - it.progressTime})"
                handler.postDelayed(countdownTask, 1000)
            }
        } else {
            // сообщений больше нет — закрываем
            finish()
        }
    }

    /**
     * Ticks once a second while the activity lives, and keeps ticking when no message is set.
     * showNext posts the first tick a second after a message is shown.
     */
    private val countdownTask = object : Runnable {
        override fun run() {
            val msg = currentMessage

            if (msg != null) {
                // увеличиваем счётчик
                msg.progressTime++

                if (msg.progressTime >= msg.time) {
                    // время вышло — переходим к следующему с удалением
                    showNext(true)
                    // No re-post here, because showNext has already restarted the countdown or
                    // finished.
                    return
                }

                // иначе обновляем надпись на кнопке
                val remain = msg.time - msg.progressTime
                // For example, time 10 and progressTime 7 show "ВЫЙТИ(3)".
                binding.btnExit.text = "ВЫЙТИ($remain)"
            }

            // снова через секунду
            handler.postDelayed(this, 1000)
        }
    }

    private fun enableConfirm() {
        binding.btnExit.isEnabled = true
    }

    /** Отображение заголовка и текста сообщения */
    private fun updateUI(msg: ServerMessage) {
        binding.tvCaption.text = msg.caption
        binding.tvCaption.isClickable = true
        binding.tvMessage.text = msg.message
        binding.tvMessage.isClickable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        showNext(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks and the delayed enable from touching views after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent re-reads the queue without dropping the shown message.
        showNext(false)
    }

    override fun onBackPressed() {
        // Once the exit button is enabled, back removes the current message like that button does,
        // rather than just closing.
        if (binding.btnExit.isEnabled) onbtnClickExit(null)
    }

    /** Клик по кнопке подтверждения/выхода */
    fun onbtnClickExit(v: View?) {
        showNext(true)
    }
}
