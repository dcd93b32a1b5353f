/*
 * Tests the confirmation, message, history, news and push screens, most of them against a session
 * from LoggedInSession. loggedIn keeps the session in stand, so the @After close() tears it down
 * even when a test fails; tests that need no session leave stand null. The push tests create the
 * Firebase messaging services directly and feed them messages and tokens, then check the screen
 * they started or the token packet the server received.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.HttpAuthHandler
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.PacketFCMTokenRequest
import rhen.taxiandroid.system.LimeFirebaseInstanceIDService
import rhen.taxiandroid.system.LimeFirebaseMessagingService
import java.time.Duration

/** Confirmation, server messages, the message history, cabinet pages and push messages. */
@RunWith(RobolectricTestRunner::class)
class MessageScreensTest {
    /**
     * Null unless the test called loggedIn(), so close() does nothing for tests without a session.
     */
    private var stand: LoggedInSession? = null

    @After
    fun close() {
        stand?.close()
    }

    private fun loggedIn() = LoggedInSession().also { stand = it }

    private fun confirmation(button: String): frmConfirmation {
        // The extras the confirmation screen reads: button text, message text, icon and whether
        // the buttons are visible.
        val intent = Intent().putExtra("namebutton", button).putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", R.drawable.exit).putExtra("visiblebtn", true)
        return Robolectric.buildActivity(frmConfirmation::class.java, intent).setup().get()
    }

    @Test
    fun confirmationAnswersYesOrCancel() {
        loggedIn()
        val yes = confirmation("ВЫХОД")
        assertEquals("ВЫ УВЕРЕНЫ ?", yes.findViewById<TextView>(R.id.messageText).text.toString())
        // Confirming closes the screen with RESULT_OK.
        yes.findViewById<Button>(R.id.confirmButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(yes).resultCode)
        val alarm = confirmation("ТРЕВОГА")
        // The "namebutton" extra becomes the confirm button's text.
        assertEquals("ТРЕВОГА", alarm.findViewById<Button>(R.id.confirmButton).text.toString())
        // Cancel closes the screen with RESULT_CANCELED.
        alarm.onClickBtnCansel(View(alarm))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alarm).resultCode)
    }

    @Test
    fun serverMessageIsShownUntilExit() {
        val s = loggedIn()
        // The message is given to the session first; the screen is then built without an intent
        // and shows it.
        s.session.showMessage("Диспетчер", "Проверка связи")
        val screen = Robolectric.buildActivity(frmMessage::class.java).setup().get()
        assertEquals("Проверка связи", screen.binding.tvMessage.text.toString())
        screen.onbtnClickExit(null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun exitIsEnabledAgainForAMessageReadBeforeAShortOne() {
        val s = loggedIn()
        s.session.showMessage("Диспетчер", "Первое")
        val controller = Robolectric.buildActivity(frmMessage::class.java).setup()
        val screen = controller.get()
        // Three seconds of looper time pass on the first message before the second arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        s.session.showMessage(2, "Диспетчер", "Короткое")
        // The new intent hands the short message to the screen that is already open.
        controller.newIntent(Intent())
        assertEquals("Короткое", screen.binding.tvMessage.text.toString())
        // Two more seconds, and the screen is back on the first message with exit enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Первое", screen.binding.tvMessage.text.toString())
        assertTrue(screen.binding.btnExit.isEnabled)
    }

    @Test
    fun historyShowsTheDispatcherMessagesAndOpensTheList() {
        loggedIn()
        val screen = Robolectric.buildActivity(frmMessageHistory::class.java).setup().get()
        // Waits until the adapter has loaded the single message.
        idleUntil { screen.binding.gvMessages.adapter?.count == 1 }
        assertEquals(View.GONE, screen.binding.tvNoData.visibility)
        screen.binding.btnMessageList.performClick()
        assertEquals(frmMessageList::class.java.name, started(screen).component!!.className)
    }

    @Test
    fun cabinetPagesComeFromTheBaseUrl() {
        loggedIn()
        // The showtype extra decides which page opens; the next screen uses another value and
        // shows the checkbox panel.
        val screen = Robolectric.buildActivity(frmNews::class.java, Intent().putExtra("showtype", 3)).setup().get()
        // The cabinet page's URL is built from the server's base URL.
        assertEquals("http://127.0.0.1:7080/autocabinet/payment_welcome", shadowOf(screen.binding.webView).lastLoadedUrl)
        val news = Robolectric.buildActivity(frmNews::class.java, Intent().putExtra("showtype", 2)).setup().get()
        assertEquals(View.VISIBLE, news.binding.checkBoxPanel.visibility)
        // Ticking the box marks the current news id as read in prefs.
        news.binding.checkBox.performClick()
        assertTrue(news.prefs.isNewsRead(news.prefs.getNewsId()))
    }

    @Test
    fun cabinetAuthIsAnsweredOnceAndOtherHostsAreRefused() {
        loggedIn()
        val web = Robolectric.buildActivity(frmNews::class.java).setup().get().binding.webView
        val answers = mutableListOf<String>()
        // Records how each request was answered, in order.
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        web.loadUrl("http://127.0.0.1:7080/autocabinet/newtp")
        val realm = "Contacts Realm via Digest Authentication"
        // The same realm comes once from the server's host and once from another host, and only
        // the first is answered with credentials.
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, handler, "127.0.0.1:7080", realm)
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, handler, "example.org", realm)
        assertEquals(listOf("proceed", "cancel"), answers)
        // The refused request leaves the loaded page as it was.
        assertEquals("http://127.0.0.1:7080/autocabinet/newtp", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun receivedPushMessageOpensItsTextOrPage() {
        val service = Robolectric.buildService(LimeFirebaseMessagingService::class.java).create().get()
        fun opened(vararg data: Pair<String, String>): frmFcmMessage {
            // Only the data map is set on the message.
            service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())
            // The service starts frmFcmMessage itself, and the screen is built from that intent.
            return Robolectric.buildActivity(frmFcmMessage::class.java, shadowOf(service).nextStartedActivity).setup().get()
        }
        val text = opened("title" to "Акция", "body" to "Скидка 10%")
        assertEquals("Акция", text.binding.titleText.text.toString())
        assertEquals("Скидка 10%", text.binding.bodyText.text.toString())
        // With a payload and a payload type, the screen loads the payload URL instead of showing
        // text.
        val page = opened("payload" to "http://127.0.0.1:7080/autocabinet/news", "payloadtype" to "2")
        assertEquals("http://127.0.0.1:7080/autocabinet/news", shadowOf(page.binding.webView).lastLoadedUrl)
    }

    @Test
    fun newPushTokenIsSavedAndReachesTheServer() {
        val service = Robolectric.buildService(LimeFirebaseMessagingService::class.java).create().get()
        // The token arrives before any session exists, so it can only be saved and sent at the
        // next login.
        service.onNewToken("token-1")
        // no session ran: the next login sends it
        val s = loggedIn()
        assertEquals(PacketFCMTokenRequest("token-1"), s.server.awaitPacket(PacketFCMTokenRequest::class.java))
        // With the session running, the new token is saved and also sent.
        service.onNewToken("token-2")
        assertEquals("token-2", (RuntimeEnvironment.getApplication() as TaxiApplication).prefs.getFcmToken())
        idleUntil { PacketFCMTokenRequest("token-2") in s.server.received }
    }

    @Test
    fun refreshedPushTokenReachesTheServer() {
        val s = loggedIn()
        (RuntimeEnvironment.getApplication() as TaxiApplication).prefs.saveFcmToken("token-1")
        // The instance-id event is delivered as a start command with startId 1.
        Robolectric.buildService(LimeFirebaseInstanceIDService::class.java,
            Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)
        assertEquals(PacketFCMTokenRequest("token-1"), s.server.awaitPacket(PacketFCMTokenRequest::class.java))
        // the server's prefs named the sender, so the messaging app is set up
        assertEquals("100000000001", com.google.firebase.FirebaseApp.getInstance("rhen.taxiandroid.ngui").options.gcmSenderId)
    }
}
