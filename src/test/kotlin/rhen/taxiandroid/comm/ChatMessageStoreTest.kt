package rhen.taxiandroid.comm

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.ClientChatMessageRecord.Companion.TYPE_SENDER_CLIENT
import rhen.taxiandroid.protocol.ClientChatMessageRecord.Companion.TYPE_SENDER_DRIVER
import rhen.taxiandroid.protocol.ClientChatMessageRecord.Companion.TYPE_SENDER_SYSTEM
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatMessageStoreTest {
    private fun msg(id: String, sender: Int) = ClientChatMessageRecord(id, sender, "text $id", Date())

    @Test
    fun clientMessagesStayUnreadUntilSeen() {
        ChatMessageStore.setMessages(PacketListClientChatMessagesResponse(listOf(
            msg("1", TYPE_SENDER_SYSTEM), msg("2", TYPE_SENDER_CLIENT), msg("3", TYPE_SENDER_DRIVER), msg("4", TYPE_SENDER_CLIENT)
        )))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ChatMessageStore.getUnreadCount())
        // two chat messages seen (the system entry is not counted): the first client message is read
        ChatMessageStore.markReadUpTo(2)
        assertEquals(1, ChatMessageStore.getUnreadCount())
        ChatMessageStore.markReadUpTo(1)
        assertEquals(1, ChatMessageStore.getUnreadCount())
        ChatMessageStore.markReadUpTo(10)
        assertEquals(false, ChatMessageStore.hasUnread())
    }
}
