package rhen.taxiandroid.ngui.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.ngui.LoggedIn
import rhen.taxiandroid.protocol.PacketClientChatMessageToServer

@RunWith(RobolectricTestRunner::class)
class frmClientChatTest : LoggedIn() {

    @Test
    fun quickReplyIsSentAndShown() {
        server.pushState(101, 6, 11)
        waitFor { session.getOrderManager().getCurrentOrder().idx == 11 }
        val screen = Robolectric.buildActivity(frmClientChat::class.java).setup()
        val chat = screen.get()
        chat.binding.btnReplyOk.performClick()
        assertEquals(PacketClientChatMessageToServer(11, "Хорошо"), server.awaitPacket(PacketClientChatMessageToServer::class.java))
        waitFor { chat.binding.gridMessages.adapter.count == 1 }
        screen.destroy()
    }
}
