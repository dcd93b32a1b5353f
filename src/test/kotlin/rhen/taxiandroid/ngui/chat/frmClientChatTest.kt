/*
 * Checks the client chat screen while order 11 is current. A quick-reply button and voice input
 * each send a chat message packet for that order. Each test waits for the pushed state to make
 * order 11 current before opening the chat, because the packet carries that order index. Each test
 * destroys the chat screen at the end.
 */
package rhen.taxiandroid.ngui.chat

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.ngui.LoggedIn
import rhen.taxiandroid.ngui.frmOrderArriving
import rhen.taxiandroid.ngui.started
import rhen.taxiandroid.ngui.startedForResult
import rhen.taxiandroid.protocol.PacketClientChatMessageToServer

@RunWith(RobolectricTestRunner::class)
class frmClientChatTest : LoggedIn() {

    @Test
    fun quickReplyIsSentAndShown() {
        server.pushState(101, 6, 11)
        waitFor { session.getOrderManager().getCurrentOrder().idx == 11 }
        val screen = Robolectric.buildActivity(frmClientChat::class.java).setup()
        val chat = screen.get()
        // The OK quick reply sends its fixed text for order 11.
        chat.binding.btnReplyOk.performClick()
        assertEquals(PacketClientChatMessageToServer(11, "Хорошо"), server.awaitPacket(PacketClientChatMessageToServer::class.java))
        // The sent message then appears as the grid's one entry, added asynchronously.
        waitFor { chat.binding.gridMessages.adapter.count == 1 }
        screen.destroy()
    }

    @Test
    fun chatOpensFromTheArrivingOrderAndSendsVoiceInput() {
        server.pushState(101, 6, 11)
        waitFor { session.getOrderManager().getCurrentOrder().idx == 11 }
        val arriving = Robolectric.buildActivity(frmOrderArriving::class.java).setup().get()
        // The arriving screen opens the chat with a plain startActivity, and that intent is used
        // to build the chat.
        arriving.binding.btnChat.performClick()
        val opened = started(arriving)
        assertEquals(frmClientChat::class.java.name, opened.component!!.className)
        val screen = Robolectric.buildActivity(frmClientChat::class.java, opened).setup()
        val chat = screen.get()
        // Voice input starts the speech recogniser for a result. The recognised text comes back by
        // hand in EXTRA_RESULTS.
        chat.binding.btnVoice.performClick()
        val speech = startedForResult(chat)
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Уже подъезжаю"))
        shadowOf(chat).receiveResult(speech.intent, Activity.RESULT_OK, spoken)
        // The recognised text is sent only when the separate send button is tapped.
        chat.binding.btnVoiceSend.performClick()
        assertEquals(PacketClientChatMessageToServer(11, "Уже подъезжаю"), server.awaitPacket(PacketClientChatMessageToServer::class.java))
        screen.destroy()
    }
}
