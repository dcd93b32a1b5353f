/*
 * Keeps the current order's chat in LiveData backed by the app's preferences. setMessages persists
 * and posts a list, and the getter loads the stored list on first access. Unread counting and
 * marking as read both work on the list without system messages and look up the last-read id in
 * it.
 */
package rhen.taxiandroid.comm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse

/**
 * The chat of the current order: the last message list from the server, kept in the settings,
 * and how far the driver has read it (the id of the last read message, also in the settings).
 */
object ChatMessageStore {
    private val messages = MutableLiveData<PacketListClientChatMessagesResponse?>()

    private fun prefs() = TaxiApplication.getApp().prefs

    fun getMessagesLiveData(): LiveData<PacketListClientChatMessagesResponse?> {
        // setValue is used here, so the first call must come from the main thread.
        if (messages.value == null) messages.value = prefs().loadChatMessages()
        return messages
    }

    /** Called by the session with each message list of the current order. */
    fun setMessages(data: PacketListClientChatMessagesResponse) {
        prefs().saveChatMessages(data)
        // postValue lands later, so chatMessages may still see the previous in-memory list just
        // after this call.
        messages.postValue(data)
    }

    // Messages without the system entries, in the order they are shown
    private fun chatMessages(): List<ClientChatMessageRecord> =
        (messages.value ?: prefs().loadChatMessages())?.messages.orEmpty()
            .filter { it.senderType != ClientChatMessageRecord.TYPE_SENDER_SYSTEM }

    /** Client messages after the last read one. */
    fun getUnreadCount(): Int {
        val list = chatMessages()
        // An unknown or missing stored id gives -1, so every client message counts as unread.
        val lastRead = list.indexOfFirst { it.id.toString() == prefs().getLastReadChatId() }
        return list.drop(lastRead + 1).count { it.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT }
    }

    fun hasUnread(): Boolean = getUnreadCount() > 0

    /** The first n messages (system entries not counted) have been seen. */
    fun markReadUpTo(n: Int) {
        val list = chatMessages()
        val lastRead = list.indexOfFirst { it.id.toString() == prefs().getLastReadChatId() }
        val upTo = minOf(n, list.size)
        // For example, with the last read message at index 1, markReadUpTo(4) stores the id at
        // index 3. A smaller n never moves the mark back.
        if (upTo - 1 > lastRead) prefs().saveLastReadChatId(list[upTo - 1].id.toString())
    }
}
