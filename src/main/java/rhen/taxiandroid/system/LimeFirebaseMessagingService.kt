/*
 * Receives Firebase Cloud Messaging events. A new token goes through takeToken to the stored
 * settings and to the current session. Each incoming message opens the frmFcmMessage screen with
 * four data fields as intent extras.
 */
package rhen.taxiandroid.system

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmFcmMessage

class LimeFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The token is saved and handed over to the running session, if any; with none, the next
     * login sends it.
     */
    override fun onNewToken(token: String) = takeToken(token)

    /** Opens frmFcmMessage with the message's title, body, payload and payloadtype. */
    override fun onMessageReceived(message: RemoteMessage) {
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        val intent = Intent(this, frmFcmMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A key the message lacks is put as a null extra.
        for (key in listOf("title", "body", "payload", "payloadtype")) intent.putExtra(key, message.data[key])
        startActivity(intent)
    }

    companion object {
        fun takeToken(token: String) {
            // Saving comes first, so the token is kept even when no session exists to receive it.
            TaxiApplication.getApp().prefs.saveFcmToken(token)
            Session.getInstance()?.sendPushToken()
        }
    }
}
