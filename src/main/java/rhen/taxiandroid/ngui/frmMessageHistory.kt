/*
 * Shows the stored messages as a one-column grid of rows, separating dispatcher messages from the
 * user's own. Each onResume launches a coroutine that shows a refresh screen and loads the history
 * from the session on the IO dispatcher. It then hides the refresh screen in a finally block. A
 * null result closes the activity. Otherwise the list goes to one lazily created adapter, which
 * builds each row from a dispatcher or own layout and colours it by the theme preference.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import java.text.SimpleDateFormat
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.ngui.databinding.FrmmessagehistoryBinding
import rhen.taxiandroid.protocol.MessageRecord

class frmMessageHistory : BaseActivity<FrmmessagehistoryBinding>(FrmMessageHistoryInflater) {

    /**
     * Holds only a list reference; the grid redraws after setMessages only once
     * notifyDataSetChanged is called, as showMessages does.
     */
    inner class MessageAdapter : BaseAdapter() {
        private var messages: List<MessageRecord> = ArrayList<MessageRecord>()

        override fun getCount(): Int {
            return messages.size
        }

        override fun getItem(position: Int): MessageRecord {
            return messages[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val msgRecord = messages[position]
            val dispatherMessage = msgRecord.senderType == MessageRecord.TYPE_SENDER_DISPATCHER

            // convertView is not reused: each call inflates a new row from one of two layouts,
            // picked by whether the sender type is the dispatcher.
            val v: View = if (dispatherMessage) layoutInflater.inflate(
                R.layout.item_message_dispatcher,
                null
            ) else layoutInflater.inflate(R.layout.item_message_own, null)
            val tvBody = v.findViewById<TextView>(R.id.tvBody)
            val tvSender = v.findViewById<TextView>(R.id.tvSender)
            val tvMessageInfo = v.findViewById<TextView>(R.id.tvMessageInfo)
            val llmContainer = v.findViewById<LinearLayout>(R.id.llmContainer)
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            // Caps the body at four fifths of the screen width, so a 1080-pixel-wide display gives
            // 864 pixels.
            tvBody.maxWidth = dm.widthPixels * 4 / 5


            val sSender = if (dispatherMessage) "Диспетчер:" else "Вы:"
            tvSender.text = sSender

            tvBody.text = msgRecord.body
            tvMessageInfo.text = dateFormat.format(msgRecord.date)


            // The theme picks both the row background and the text colour: dark backgrounds get
            // the light colour and light backgrounds the dark one.
            if (prefs.isDarkTheme()) {

                if (dispatherMessage) llmContainer.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.message_dispatcher_dark)) else llmContainer.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.message_own_dark))
                tvSender.setTextColor(resources.getColor(R.color.light))
                tvBody.setTextColor(resources.getColor(R.color.light))
                tvMessageInfo.setTextColor(resources.getColor(R.color.light))

            } else {

                if (dispatherMessage) llmContainer.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.message_dispatcher_light)) else llmContainer.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.message_own_light))
                tvSender.setTextColor(resources.getColor(R.color.dark))
                tvBody.setTextColor(resources.getColor(R.color.dark))
                tvMessageInfo.setTextColor(resources.getColor(R.color.dark))

            }


            return v
        }

        fun setMessages(messages: List<MessageRecord>) {
            this.messages = messages
        }
    }

    /**
     * Created on the first showMessages call and kept for later reloads, so the grid keeps one
     * adapter.
     */
    private var adapter: MessageAdapter? = null

    /**
     * Shared by every row to print the record date as day.month hour:minute.
     */
    private val dateFormat = SimpleDateFormat("dd.MM HH:mm")

    fun onClickBtnCansel(v: View) {
        finish()
    }


    override fun onResume() {
        super.onResume()

        loadMessages()
    }

    private fun loadMessages() {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { RefreshScreenAction(refresh = true, screen = this@frmMessageHistory).invoke() }
            // The refresh screen is shown before loading starts, and the load itself runs off the
            // main thread.
            val serverMessages: List<MessageRecord>? = try {
                withContext(Dispatchers.IO) { session.loadMessageHistory() }
            } finally {
                // Runs even when loading throws, so the refresh screen is hidden before the
                // exception leaves the coroutine.
                withContext(Dispatchers.Main) { HideScreenAction(dismiss = true, screen = this@frmMessageHistory).invoke() }
            }
            // A null history means the server could not be reached, so there is nothing to show.
            if (serverMessages == null) {
                // Не удалось получить сообщения с сервера — закрываем форму
                finish()
            } else showMessages(serverMessages)

        }
    }

    private fun showMessages(messageList: List<MessageRecord>) {
        binding.gvMessages.numColumns = 1

        if (adapter == null) {
            adapter = MessageAdapter()
            binding.gvMessages.adapter = adapter
        }
        adapter?.setMessages(messageList)
        adapter?.notifyDataSetChanged()

        if (messageList.isEmpty()) {
            binding.tvNoData.text = """
 НЕТ ДАННЫХ
 """.trimIndent()
            binding.tvNoData.visibility = View.VISIBLE
        } else {
            binding.tvNoData.visibility = View.GONE
            // Scrolls to the newest row at the last index, so a list of 5 messages scrolls to
            // position 4.
            binding.gvMessages.smoothScrollToPositionFromTop(
                messageList.size - 1, 0, 0
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate because window features must be requested before any
        // content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)


        binding.btnMessageList.setOnClickListener {
            val intent = Intent(baseContext, frmMessageList::class.java)
            startActivity(intent)
        }

        // Both panels are recoloured from the theme preference on every creation, independent of
        // the layout's own colours.
        binding.panelMain.setBackgroundColor(if (prefs.isDarkTheme()) Color.parseColor("#5F5F5F") else resources.getColor(
            R.color.light
        ))
        binding.panelSecondary.setBackgroundColor(if (prefs.isDarkTheme()) resources.getColor(R.color.panelDarkTheme) else Color.parseColor(
            "#444444"
        ))
    }
}
