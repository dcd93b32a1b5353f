/*
 * Shows the chat for the current order as a one-column list of message bubbles and lets the user
 * reply by typing, by speech recognition or with a one-tap canned answer. Messages come in through
 * the LiveData of ChatMessageStore: renderMessages fills the adapter and either scrolls to the end
 * or, if the user has scrolled up, updates the unread counter. Scroll events post updateScrollFab,
 * which marks visible messages as read and toggles the scroll-to-bottom button. The order listener
 * is added in onCreate and removed in onDestroy, and it closes the screen when the order no longer
 * allows chat. The static chatVisible flag is true between onStart and onStop.
 */
package rhen.taxiandroid.ngui.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import app.display.DisplayUtils
import app.model.ViewUtils

import java.text.SimpleDateFormat

import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.databinding.FrmClientChatBinding

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.coroutines.Dispatchers

import rhen.taxiandroid.comm.ChatMessageStore
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.OrderRecord

class frmClientChat : BaseActivity<FrmClientChatBinding>(FrmClientChatBinding::inflate) {

    /**
     * Builds each row with a new inflate on every call, picking one of three layouts by sender
     * type; the list it shows is swapped wholesale by setMessages.
     */
    inner class MessageAdapter : BaseAdapter() {
        /**
         * Replaced, not merged, by setMessages, so callers must call notifyDataSetChanged
         * afterwards, as renderMessages does.
         */
        private var messages: List<ClientChatMessageRecord> = emptyList()

        fun setMessages(messages: List<ClientChatMessageRecord>) {
            this.messages = messages
        }

        fun getMessages(): List<ClientChatMessageRecord> = messages

        override fun getCount(): Int = messages.size

        override fun getItem(position: Int): ClientChatMessageRecord = messages[position]

        /**
         * Row ids are derived from the message id's hash, so two messages whose ids hash alike
         * share an id.
         */
        override fun getItemId(position: Int): Long = messages[position].id.hashCode().toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = messages[position]
            val isClient = item.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT
            val isSystem = item.senderType == ClientChatMessageRecord.TYPE_SENDER_SYSTEM

            // System entries use their own layout with text only, with no time, bubble background
            // or width limit.
            if (isSystem) {
                val row = layoutInflater.inflate(R.layout.frm_client_chat_adapter_system, null)
                row.findViewById<TextView>(R.id.txtMessage).text = item.text
                return row
            }

            // Messages from the client use the left layout; any sender that is neither client nor
            // system gets the right layout.
            val row = if (isClient)
                layoutInflater.inflate(R.layout.frm_client_chat_adapter_left, null)
            else
                layoutInflater.inflate(R.layout.frm_client_chat_adapter_right, null)

            val display = windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            val msgBubble = row.findViewById<TextView>(R.id.txtMessage)
            // Caps a bubble at four fifths of the screen width, e.g. 1080 px wide gives a maxWidth
            // of 864 px.
            msgBubble.maxWidth = metrics.widthPixels * 4 / 5
            val header = row.findViewById<TextView>(R.id.txtHeader)
            ViewUtils.hide(header)
            msgBubble.text = item.text
            val msgTime = row.findViewById<TextView>(R.id.txtTime)
            msgTime.text = timeFormat.format(item.date)
            val msgContainer = row.findViewById<LinearLayout>(R.id.messageContainer)
            // The bubble drawable depends on both the theme and the sender, while the text colour
            // depends only on the theme.
            if (prefs.isDayTheme()) {
                if (isClient)
                    msgContainer.setBackgroundDrawable(resources.getDrawable(R.drawable.bubble_client_day))
                else
                    msgContainer.setBackgroundDrawable(resources.getDrawable(R.drawable.bubble_other_day))
                msgBubble.setTextColor(resources.getColor(R.color.textPrimary))
                msgTime.setTextColor(resources.getColor(R.color.textPrimary))
            } else {
                if (isClient)
                    msgContainer.setBackgroundDrawable(resources.getDrawable(R.drawable.bubble_client_night))
                else
                    msgContainer.setBackgroundDrawable(resources.getDrawable(R.drawable.bubble_other_night))
                msgBubble.setTextColor(resources.getColor(R.color.textSecondary))
                msgTime.setTextColor(resources.getColor(R.color.textSecondary))
            }
            return row
        }
    }

    companion object {

        /**
         * Static, so it is shared by every instance of this screen; onStart sets it and onStop
         * clears it.
         */
        private var chatVisible = false
        fun isChatVisible() = chatVisible
    }

    private val messageAdapter = MessageAdapter()
    /**
     * Two-digit hour and minute, so 9:05 PM prints as 21:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm")
    private val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).also {
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
    }
    /**
     * True only when some installed activity can handle the recognition intent, which keeps the
     * microphone button hidden otherwise.
     */
    private val speechAvailable by lazy {
        speechIntent.resolveActivity(packageManager) != null
    }
    /**
     * Computed once on first use, so a theme change while the screen is open does not update it.
     */
    private val accentColor: Int by lazy {
        if (prefs.isDayTheme()) resources.getColor(R.color.textPrimary) else resources.getColor(R.color.panelBackground)
    }

    /**
     * The order event may fire off the main thread, so finish is posted with runOnUiThread.
     */
    private val orderObserver: (OrderRecord) -> Unit = { current ->
        if (!current.isChatAvailable) {
            runOnUiThread { finish() }
        }
    }

    private fun showKeyboard() {
        binding.edtMessage.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.edtMessage, 0)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.edtMessage.windowToken, 0)
    }

    private fun updateCounter() {
        // Shows the unread count only when it is above zero; zero gives an empty label, which
        // hasInputText later reads as false.
        binding.txtUnreadCount.setText(ChatMessageStore.getUnreadCount().takeIf { it > 0 }?.toString() ?: "")
    }

    private fun setInputMode(isKeyboard: Boolean) {
        ViewUtils.setVisible(binding.btnSend, isKeyboard)
        ViewUtils.setVisible(binding.layoutActions, !isKeyboard)
        ViewUtils.setVisible(binding.edtMessage, isKeyboard)
        // Runs after the visibility changes are queued, so focus and the soft keyboard act on the
        // edit field once it can be shown.
        binding.edtMessage.post {
            if (isKeyboard) {
                showKeyboard()
            } else {
                hideKeyboard()
            }
        }
    }

    private fun renderMessages(result: List<ClientChatMessageRecord>) {
        messageAdapter.setMessages(result)
        messageAdapter.notifyDataSetChanged()

        // Если сообщений нет - отобразить соответствующий лейбл
        if (result.isEmpty()) {
            binding.txtNoData.setText("НЕТ ДАННЫХ")
            binding.txtNoData.visibility = View.VISIBLE
        } else {
            binding.txtNoData.visibility = View.GONE
            // A visible scroll button means the user is reading older messages, so the list is
            // left in place and only the counter changes.
            if (ViewUtils.isVisible(binding.fabScrollToBottom)) {
                updateCounter()
                ViewUtils.setVisible(binding.txtUnreadCount, hasInputText())
            } else {
                // Otherwise it follows new messages by scrolling to the last index; for 12
                // messages that is position 11 with no offset.
                binding.gridMessages.smoothScrollToPositionFromTop(result.size - 1, 0, 0)
            }
        }
    }

    private fun setScrollFabVisible(needShow: Boolean) {
        if (needShow) {
            ViewUtils.show(binding.fabScrollToBottom)
            ViewUtils.setVisible(binding.txtUnreadCount, hasInputText())
        } else {
            ViewUtils.hide(binding.fabScrollToBottom)
            ViewUtils.hide(binding.txtUnreadCount)
        }
    }

    /**
     * True when the unread label holds a number, that is, when updateCounter last found a positive
     * count.
     */
    private fun hasInputText(): Boolean = binding.txtUnreadCount.text.isNotEmpty()

    /**
     * Posting defers the check until the list has laid out, so lastVisiblePosition is current.
     */
    private fun scheduleScrollFabUpdate() {
        binding.gridMessages.post { updateScrollFab() }
    }

    private fun updateScrollFab() {
        // Converts the last visible index into a count of rows seen, e.g. last visible index 5
        // gives 6.
        val lastVisible = binding.gridMessages.lastVisiblePosition + 1
        // System entries do not count as messages, so they are subtracted; 6 rows seen with one
        // system entry among them marks 5 messages as read.
        val systemEntriesBeforeMessages = messageAdapter.getMessages().take(lastVisible)
            .count { it.senderType == ClientChatMessageRecord.TYPE_SENDER_SYSTEM }
        ChatMessageStore.markReadUpTo(lastVisible - systemEntriesBeforeMessages)
        updateCounter()

        // At the bottom when the rows seen equal the adapter size; the button is toggled only when
        // its state must change.
        val atBottom = lastVisible == messageAdapter.count
        if (atBottom && ViewUtils.isVisible(binding.fabScrollToBottom)) {
            setScrollFabVisible(false)
        }
        if (!atBottom && !ViewUtils.isVisible(binding.fabScrollToBottom)) {
            setScrollFabVisible(true)
        }
    }

    private fun setVoiceMode(isVoiceEntered: Boolean, voiceText: String?) {
        ViewUtils.setVisible(binding.btnVoiceCancel, isVoiceEntered)
        ViewUtils.setVisible(binding.btnKeyboard, !isVoiceEntered)
        // The microphone button returns after voice mode only if speech recognition is available.
        ViewUtils.setVisible(binding.btnVoice, !isVoiceEntered && speechAvailable)
        ViewUtils.setVisible(binding.btnVoiceSend, isVoiceEntered)
        ViewUtils.setVisible(binding.txtVoiceText, isVoiceEntered)
        binding.txtVoiceText.setText(voiceText)
    }

    private fun startVoiceInput() {
        try {
            // The request code must match the one checked in onActivityResult.
            startActivityForResult(speechIntent, 100)
        } catch (e: ActivityNotFoundException) {
            val message = "Not found exception = $e"
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun scrollToBottom() {
        binding.gridMessages.post {
            // Scrolling to count, one past the last index, brings the final row fully into view;
            // posting lets a pending data change lay out first.
            binding.gridMessages.smoothScrollToPosition(messageAdapter.count)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the top recognition result is used, and it goes into voice mode for the user to
        // confirm or cancel; an empty or missing result changes nothing.
        if (requestCode == 100) {
            val result = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!result.isNullOrEmpty()) {
                val spokenText = result[0]
                setVoiceMode(true, spokenText)
            }
        }
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this call precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding.layoutRoot.setBackgroundColor(if (prefs.isDayTheme()) Color.parseColor("#5F5F5F") else getResources().getColor(R.color.textPrimary))
        binding.layoutToolbar.setBackgroundColor(if (prefs.isDayTheme()) resources.getColor(R.color.panelBackground) else Color.parseColor("#444444"))
        ViewUtils.setVisible(binding.btnVoice, speechAvailable)
        binding.btnVoice.setOnClickListener {
            startVoiceInput()
        }
        binding.layoutControls.setBackgroundColor(if (prefs.isDayTheme()) resources.getColor(R.color.panelBackground) else Color.parseColor("#444444"))
        binding.txtVoiceText.setTextColor(accentColor)
        binding.txtCaption.setTextColor(accentColor)
        binding.imgCancelVoice.setColorFilter(accentColor)
        binding.imgKeyboard.setColorFilter(accentColor)
        binding.imgMicrophone.setColorFilter(accentColor)
        binding.imgSendVoice.setColorFilter(accentColor)
        binding.btnVoiceSend.setOnClickListener {
            // On a successful send, voice mode is left and the list scrolls down; on failure the
            // recognized text stays so it can be sent again.
            val voiceText = binding.txtVoiceText.getText()
            if (voiceText != null) {
                if (session.sendChatMessage(voiceText.toString())) {
                    setVoiceMode(false, null)
                    scrollToBottom()
                } else {
                    val text = "Произошла ошибка при отправке сообщения"
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                }
            }
        }
        binding.btnVoiceCancel.setOnClickListener {
            setVoiceMode(false, null)
        }
        binding.btnReplyOk.setOnClickListener {
            // Sends a fixed reply in one tap, with the same success and error handling as the
            // other send paths.
            if (session.sendChatMessage("Хорошо")) {
                scrollToBottom()
            } else {
                val text = "Произошла ошибка при отправке сообщения"
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }
        }
        binding.btnKeyboard.setOnClickListener {
            setInputMode(true)
        }
        binding.fabScrollToBottom.setOnClickListener {
            scrollToBottom()
        }
        binding.edtMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The send button doubles as a back button: with text it sends, and when empty it
                // leaves keyboard mode.
                if (!s.isNullOrEmpty()) {
                    binding.btnSend.text = "Отправить"
                } else {
                    binding.btnSend.text = "Назад"
                }
            }
        })
        binding.btnSend.setOnClickListener { button ->
            if (!binding.edtMessage.text.isEmpty()) {
                if (session.sendChatMessage(binding.edtMessage.text.toString())) {
                    binding.edtMessage.setText("")
                    setInputMode(false)
                    scrollToBottom()
                } else {
                    val text = "Произошла ошибка при отправке сообщения"
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                }
            } else {
                setInputMode(false)
            }
        }
        // Starts in the button panel with no voice text, after all listeners are set.
        setVoiceMode(false, null)
        val messagesLiveData = ChatMessageStore.getMessagesLiveData()
        // A null result is treated as an empty list, which makes renderMessages show the no-data
        // label.
        messagesLiveData.observe(this) { result ->
            val messages = result?.messages ?: emptyList()
            renderMessages(messages)
        }
        // The request runs on the IO dispatcher; the toast is skipped if the screen is already
        // closing by the time it returns.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                session.requestChatMessages()
            }
            if (!ok && !isFinishing) {
                Toast.makeText(this@frmClientChat, "Ошибка получения списка сообщений", Toast.LENGTH_LONG).show()
            }
        }
        // Must be matched by removeListener in onDestroy, otherwise the order event keeps a
        // reference to this finished activity.
        session.getOrderManager().getOrderEvent().addListener(orderObserver)
        // When the root is shorter than the window's root view by more than 200 dp, usually
        // because the soft keyboard has opened, the list jumps to the end unless the user has
        // scrolled up.
        binding.layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener {
            val heightDiff = binding.layoutRoot.rootView.height - binding.layoutRoot.height
            val displayMetrics = resources.displayMetrics
            if (heightDiff > DisplayUtils.dpToPx(200, displayMetrics)) {
                if (!ViewUtils.isVisible(binding.fabScrollToBottom)) {
                    scrollToBottom()
                }
            }
        }
        // The grid is used as a single-column list, and the adapter is attached only after the
        // LiveData observer is set.
        binding.gridMessages.numColumns = 1
        binding.gridMessages.adapter = messageAdapter
        binding.gridMessages.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // Both the idle state and every scroll tick post an update, so read marks and the
                // button follow both dragging and programmatic scrolls.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scheduleScrollFabUpdate()
                }
            }

            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) {
                scheduleScrollFabUpdate()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed after super.onDestroy, so orderObserver can still fire during teardown and call
        // finish again.
        session.getOrderManager().getOrderEvent().removeListener(orderObserver)
    }

    override fun onStart() {
        super.onStart()
        // Set on start, not on create, so the flag stays false while the screen exists but is
        // hidden.
        chatVisible = true
    }

    override fun onStop() {
        super.onStop()
        chatVisible = false
    }
}
