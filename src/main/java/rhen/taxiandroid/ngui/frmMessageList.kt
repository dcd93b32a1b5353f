/*
 * Templates come from session.serverPrefs and are listed in a one-column grid. The list row's
 * position selects the same array entry that gets sent. The network call runs on IO inside
 * lifecycleScope, and the result is reported with a toast.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.net.NetException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.ngui.databinding.MessageListBinding

/**
 * Message to the dispatcher: one row per message template from the server's settings. A tap sends
 * that text with no order (-2) and closes the screen once the server has it.
 */
class frmMessageList : BaseActivity<MessageListBinding>(ButtonListInflater) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // A missing serverPrefs or template array gives an empty list, and then the "НЕТ
        // СООБЩЕНИЙ" text is shown instead.
        val templates = session.serverPrefs?.messageTempls ?: emptyArray()
        binding.gridView.numColumns = 1
        binding.gridView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, templates)
        binding.gridView.setOnItemClickListener { _, _, position, _ -> send(templates[position]) }
        binding.emptyText.text = "НЕТ СООБЩЕНИЙ"
        binding.emptyText.visibility = if (templates.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun send(text: String) {
        lifecycleScope.launch {
            // Only NetException is turned into a failed send. Any other exception from confirm is
            // not caught here.
            val sent = try {
                withContext(Dispatchers.IO) { session.confirm(-2, text) }
            } catch (e: NetException) {
                false
            }
            Toast.makeText(this@frmMessageList, if (sent) "Сообщение отправлено" else "Ошибка при отправке сообщения!", Toast.LENGTH_SHORT).show()
            // After a failure the screen stays open, so the driver can tap again.
            if (sent) finish()
        }
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }
}
